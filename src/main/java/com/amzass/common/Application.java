package com.amzass.common;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Application to deploy: its name, which names its Dropbox repository and executables, and the access key of that
 * repository.
 */
@AllArgsConstructor
public class Application {
    private final String name;
    @Getter private final String dropboxAccessKey;

    @Override
    public String toString() { return name; }
}
