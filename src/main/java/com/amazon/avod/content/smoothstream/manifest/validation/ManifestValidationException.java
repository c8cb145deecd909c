/*
 * A checked exception carrying only a message. There is no constructor that takes a cause, so an
 * underlying exception is not chained.
 */
package com.amazon.avod.content.smoothstream.manifest.validation;

/**
 * Thrown when a manifest fails validation.
 */
public class ManifestValidationException extends Exception {
    public ManifestValidationException(final String message) {
        super(message);
    }
}
