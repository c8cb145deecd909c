/*
 * Exception for a rejected request; the two constructors differ only in whether a message reaches
 * CoralException.
 */
package com.amazon.mobilepushfrontend;

import com.amazon.CoralAndroidClient.Exception.CoralException;

/**
 * The service rejected the request as invalid.
 */
public class InvalidRequest extends CoralException {
    public InvalidRequest() {
    }

    public InvalidRequest(final String message) {
        super(message);
    }
}
