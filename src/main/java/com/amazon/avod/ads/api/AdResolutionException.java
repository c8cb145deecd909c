/*
 * Ad error built from a message alone, with no constructor that takes a cause.
 */
package com.amazon.avod.ads.api;

/**
 * Thrown when the ads of a wrapper could not be resolved.
 */
public class AdResolutionException extends AdException {
    public AdResolutionException(final String message) {
        super(message);
    }
}
