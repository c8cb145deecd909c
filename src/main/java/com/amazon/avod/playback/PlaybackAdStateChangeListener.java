package com.amazon.avod.playback;

/**
 * Implemented in order to receive state change callbacks during the playback of Ad content.
 */
public interface PlaybackAdStateChangeListener {

    /**
     * Notify the Ad Playback completed event.
     */
    void onAdPlaybackCompleted();

    /**
     * Notify the Ad Playback loaded and is ready to play.
     */
    void onAdPlaybackLoaded();

    /**
     * Notify the Ad Playback has paused the playback.
     */
    void onAdPlaybackPaused();

    /**
     * Notify the Ad Playback has started/resumed the playback.
     */
    void onAdPlaybackPlaying();
}
