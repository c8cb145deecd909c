/*
 * Ad error that wraps the cause of a parsing failure; only a cause constructor exists.
 */
package com.amazon.avod.ads.api;

/**
 * Thrown when an ad document could not be parsed.
 */
public class AdParsingException extends AdException {
    public AdParsingException(final Throwable cause) {
        super(cause);
    }
}
