package com.amzass.dist;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * User-facing messages, read from the resource bundle {@code messages}.
 */
public class I18N {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("messages");

    /**
     * Message of a key with its arguments filled in.
     *
     * @param key  message key in the resource bundle
     * @param args arguments placed into the message in order
     * @return formatted message
     */
    public static String text(String key, Object... args) {
        return MessageFormat.format(BUNDLE.getString(key), args);
    }
}
