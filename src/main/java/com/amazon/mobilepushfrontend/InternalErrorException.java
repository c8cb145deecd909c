/*
 * Exception type for an internal service failure, built with or without a message passed to
 * CoralException.
 */
package com.amazon.mobilepushfrontend;

import com.amazon.CoralAndroidClient.Exception.CoralException;

/**
 * The service failed internally.
 */
public class InternalErrorException extends CoralException {
    public InternalErrorException() {
    }

    public InternalErrorException(final String message) {
        super(message);
    }
}
