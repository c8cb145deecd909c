/*
 * Two constructors: one without a message and one passing its message to CoralException.
 */
package com.amazon.mobilepushfrontend;

import com.amazon.CoralAndroidClient.Exception.CoralException;

/**
 * A service the push front end depends on failed.
 */
public class DependencyException extends CoralException {
    public DependencyException() {
    }

    public DependencyException(final String message) {
        super(message);
    }
}
