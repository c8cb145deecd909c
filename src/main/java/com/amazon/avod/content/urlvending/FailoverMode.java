/*
 * Names the ways a stream can switch to its failover url set and maps configuration strings onto
 * them; FailoverManager treats only SEAMLESS as a failover it can chain.
 */
package com.amazon.avod.content.urlvending;

import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.base.Preconditions;

/**
 * Defines the supported streaming failover modes.
 */
public enum FailoverMode {
    SEAMLESS("seamless"),
    MANIFEST("manifest"),
    DISCONTINUOUS("discontinuous"),
    ;

    public final String mMode;

    FailoverMode(final String mode) {
        mMode = Preconditions.checkNotNull(mode, "mode");
    }

    /**
     * Constructs {@link FailoverMode} given a string. Otherwise, defaults to {@link #DISCONTINUOUS}.
     */
    @JsonCreator
    public static FailoverMode fromModeString(final String failoverModeString) {
        // DISCONTINUOUS is the result for null, unrecognized and explicit discontinuous input
        // alike.
        FailoverMode failoverMode = DISCONTINUOUS;

        if (failoverModeString == null) {
            return failoverMode;
        }
        // Matching ignores surrounding whitespace and case, so " Seamless " gives SEAMLESS; an
        // unknown string such as "fast" logs a warning.
        final String normalizedFailoverModeString = failoverModeString.trim();

        if (normalizedFailoverModeString.equalsIgnoreCase(SEAMLESS.mMode)) {
            failoverMode = SEAMLESS;
        } else if (normalizedFailoverModeString.equalsIgnoreCase(MANIFEST.mMode)) {
            failoverMode = MANIFEST;
        } else if (normalizedFailoverModeString.equalsIgnoreCase(DISCONTINUOUS.mMode)) {
            // Do nothing, as failoverMode is initialized as DISCONTINUOUS
        } else {
            DLog.warnf("No matching failover mode found for: %s, returning discontinuous!", failoverModeString);
        }

        return failoverMode;
    }

    @Override
    public String toString() {
        // Prints the lowercase mode string rather than the constant name.
        return mMode;
    }
}
