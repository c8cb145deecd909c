package com.amazon.avod.media.service.playbackoptimizationservice;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Thrown when the default settings fetched from the service endpoint are not a valid
 * heuristics configuration.
 */
public class InvalidConfigurationException extends Exception {
    /**
     * This is a checked exception. A null message throws NullPointerException instead.
     */
    public InvalidConfigurationException(@Nonnull final String message) {
        super(Preconditions.checkNotNull(message, "message"));
    }
}
