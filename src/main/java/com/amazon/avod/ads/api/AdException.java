/*
 * Common checked base for ad failures; its four constructors pass the message and cause straight
 * to Exception.
 */
package com.amazon.avod.ads.api;

/**
 * Base of the checked exceptions the ad model throws while fetching, parsing and resolving ads.
 */
public class AdException extends Exception {
    public AdException() {
        super();
    }

    public AdException(final String message) {
        super(message);
    }

    public AdException(final Throwable cause) {
        super(cause);
    }

    public AdException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
