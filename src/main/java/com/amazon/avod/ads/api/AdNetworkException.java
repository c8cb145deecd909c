/*
 * Checked ad error for network failures, with the four usual constructors passed straight to
 * AdException.
 */
package com.amazon.avod.ads.api;

/**
 * Thrown when an ad server could not be reached or answered with an error.
 */
public class AdNetworkException extends AdException {
    public AdNetworkException() {
        super();
    }

    public AdNetworkException(final String message) {
        super(message);
    }

    /**
     * Beacon.pingEvent uses this constructor to wrap URL and argument errors.
     */
    public AdNetworkException(final Throwable cause) {
        super(cause);
    }

    public AdNetworkException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
