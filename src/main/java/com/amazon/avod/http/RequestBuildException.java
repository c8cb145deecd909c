/*
 * Either carries a message of its own or wraps a cause, such as a URL parse error.
 */
package com.amazon.avod.http;

/**
 * Thrown when a service request can't be built from what the caller gave (a missing value, a
 * malformed URL).
 */
public class RequestBuildException extends Exception {
    public RequestBuildException(final String message) {
        super(message);
    }

    public RequestBuildException(final Throwable cause) {
        super(cause);
    }
}
