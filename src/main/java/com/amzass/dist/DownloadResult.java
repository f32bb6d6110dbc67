package com.amzass.dist;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Result of a download job: its status and a summary to display.
 */
@Getter
@AllArgsConstructor
public class DownloadResult {
    public enum Status { Success, Skip, Fail }

    private final Status status;
    private final String summary;
}
