package com.amazon.avod.playback;

/**
 * An interface to base all the Live Event State communications with the native layer.
 */
public interface LiveEventStateListener {

    /**
     * Triggered from the native layer to notify the event playback has ended.
     */
    void onEventEnd();
}
