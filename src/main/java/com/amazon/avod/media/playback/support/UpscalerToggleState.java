/*
 * States of the upscaler toggle, with a helper that turns a state into a ReportableString checked
 * against the set of all state names.
 */
package com.amazon.avod.media.playback.support;

import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;

/**
 * Enum representing the state of the upscaler toggle.
 */
public enum UpscalerToggleState {
    ENABLED_USER_TOGGLE,
    DISABLED_USER_TOGGLE;

    public static ReportableString toReportableString(final UpscalerToggleState mState) {
        Preconditions.checkNotNull(mState, "state");
        // The allowed set holds every constant name, so "UNKNOWN" is only a fallback.
        return new ReportableString(mState.name(), ALL_STATES, "UNKNOWN");
    }

    /**
     * Initializes after the enum constants, so values() is already filled here.
     */
    private static final Set<String> ALL_STATES = new HashSet<String>() {
        {
            for (final UpscalerToggleState e : values()) {
                add(e.name());
            }
        }
    };
}
