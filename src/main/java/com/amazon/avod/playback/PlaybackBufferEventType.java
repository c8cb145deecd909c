package com.amazon.avod.playback;

/**
 * Why playback is buffering; the LIVE_ values apply only to live renderers.
 */
public enum PlaybackBufferEventType {
    /**
     * Loading the buffer to move from WAITING to STARTED
     */
    INITIAL_LOADING,

    /**
     * Ongoing seek in progress, could be a live seek or VOD seek
     */
    SEEK,

    /**
     * Un-anticipated buffering for an unknown reason
     */
    UNEXPECTED,

    /**
     * Origin failover specific to live renderers
     */
    LIVE_ORIGIN_FAILOVER,

    /**
     * Key rotation specific to live renderers
     */
    LIVE_KEY_ROTATION;

}
