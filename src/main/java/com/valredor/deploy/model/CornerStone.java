/*
 * Declares an empty marker annotation with no members and default class-file retention.
 */
package com.valredor.deploy.model;

public @interface CornerStone {}
