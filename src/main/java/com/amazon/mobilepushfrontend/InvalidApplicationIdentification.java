/*
 * Exception raised for an unknown install; the message constructor passes its text to
 * CoralException, the no-argument one passes nothing up.
 */
package com.amazon.mobilepushfrontend;

import com.amazon.CoralAndroidClient.Exception.CoralException;

/**
 * The app install named in the request is not known.
 */
public class InvalidApplicationIdentification extends CoralException {
    public InvalidApplicationIdentification() {
    }

    public InvalidApplicationIdentification(final String message) {
        super(message);
    }
}
