package com.amazon.avod.media.playback.util;

/**
 * Defines the anchor point for whether a user is able to seek to within lookback.
 */
public enum LiveLookbackRoot {

    /**
     * Indicates that the user should only be allowed to rewind back to the point at which the
     * user started playback.  E.g. if a user starts watching 11 minutes into the streaming window,
     * then they cannot skip back more than 11 minutes.  If they are swiftly able to get to the end
     * of the streaming window, then they will be able to skip back 6 hours (21,600s).
     */
    PLAYSTART,

    /**
     * Indicates that the user is allowed to rewind back to the live head of the manifest.
     * If the manifest's streaming window is 6 hours, it is not fixed rewind to playStart +
     * {@link LiveLookbackMetadata#mLiveLookbackOffsetMillis}.
     */
    LIVEHEAD
}
