package com.amazon.avod.media.playback.support;

import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;

/**
 * Represents the possible states for hardware acceleration. These states describe whether
 * the OMX component is instantiated or not and, if not, why not.
 */
public enum HardwareAccelerationState {
    /** Hardware acceleration is enabled and in use. */
    ENABLED_USER_TOGGLE,

    /** Hardware acceleration is disabled and will not be activated due to user preferences. */
    DISABLED_USER_TOGGLE,

    /** Hardware acceleration is disabled as a result of a fatal OMX error. */
    DISABLED_FATAL,

    /**
     * Hardware acceleration is disabled as a result of a canary. Playback may have failed
     * or fallen back to software decoding.
     */
    DISABLED_CANARY,

    /**
     * Hardware acceleration is disabled due to very poor performance observed in a short
     * experimental run.
     */
    DISABLED_PERFORMANCE;

    /**
     * Holds the name of every constant, built once when the class loads.
     */
    private static final Set<String> ALL_STATES;
    
    static {
        ALL_STATES = new HashSet<String>();
        
        // Filled from values(), so a newly added constant becomes reportable without editing this
        // set.
        for (final HardwareAccelerationState state : HardwareAccelerationState.values()) {
            ALL_STATES.add(state.name());
        }
    }
    
    /**
     * Convert the specified {@link HardwareAccelerationState} into a known, reportable String
     * that represents the enum value or returns "UNKNOWN" if it's not known.
     */
    public static ReportableString toReportableString(final HardwareAccelerationState state) {
       // A null state fails fast here, before name() is called.
       Preconditions.checkNotNull(state, "state");
       
       // Since ALL_STATES holds every constant name, the name passed here is always among the
       // allowed values.
       return new ReportableString(state.name(), ALL_STATES, "UNKNOWN");
    }
}
