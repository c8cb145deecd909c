/*
 * Checked exception whose message is a fixed prefix followed by the rejected locale string.
 */
package com.amazon.avod.util;

/**
 * Thrown when a string is not a well-formed locale.
 */
public class LocaleFormattingException extends Exception {
    public LocaleFormattingException(final String localeString) {
        super("Malformed locale: " + localeString);
    }
}
