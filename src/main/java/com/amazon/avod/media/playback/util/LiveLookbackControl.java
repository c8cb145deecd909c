package com.amazon.avod.media.playback.util;

/**
 * Defines the level of freedom that a user has when seeking within lookback.
 */
public enum LiveLookbackControl {

    /**
     * Indicates that recordings will always start seeked to the furthest back that the user may
     * request, i.e. the seek to live head button will always seek to live head, and the policy will
     * restrict replay within a blackout to be allowed only in the duration preceeding-Nd and up
     * to+Nd after the end of the blackout
     */
    RESTRICTED,

    /**
     * Indicates that the user may seek wherever they wish in the blackout durations (including in
     * the blackout).
     */
    UNRESTRICTED
}
