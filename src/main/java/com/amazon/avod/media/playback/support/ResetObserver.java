package com.amazon.avod.media.playback.support;

/**
 * Any object that needs to perform a clean up between playback sessions should implement this
 * interface.
 */
public interface ResetObserver {
    /**
     * Called when the MediaSystem is reset.
     */
    public void notifyReset();
}
