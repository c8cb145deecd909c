package com.amazon.avod.media.playback.util;

/**
 * Defines whether the user is guaranteed to always have the same amount of time available to
 * replay within lookback.
 */
public enum LiveLookbackRootMode {

    /**
     * Indicates that the length of lookback available is calculated from one manifest and remains
     * constant throughout the user's experience and therefore seeking too far back may not be
     * possible if they return several times later on.  It is likely that this mode is used a lot
     * to avoid cross-blackout seeking.
     */
    FIXED,

    /**
     * Indicates that where possible the length of lookback may be increased so long as it does not
     * exceed two times the lookback window.  This means that a user playing back a category whose
     * lookback window is 24 hours can feasibly reach anywhere between the first 24 hours or last
     * 24 hours of media.
     */
    ROLLING
}
