/*
 * Relays the four ad playback callbacks (loaded, playing, paused and completed) to each listener
 * in the inherited mListeners collection. Each method is a synchronous loop, so delivery follows
 * the collection's iteration order, and an exception thrown by one listener skips the remaining
 * listeners for that event. The proxy keeps no state of its own.
 */
package com.amazon.video.sdk.avod.playbackclient.listeners;

import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.playback.PlaybackAdStateChangeListener;

public class PlaybackAdStateChangeListenerProxy extends SetListenerProxy<PlaybackAdStateChangeListener> implements PlaybackAdStateChangeListener
{

    @Override
    public void onAdPlaybackCompleted() {
        for (final PlaybackAdStateChangeListener listener : mListeners) {
            listener.onAdPlaybackCompleted();
        }
    }

    @Override
    public void onAdPlaybackLoaded() {
        for (final PlaybackAdStateChangeListener listener : mListeners) {
            listener.onAdPlaybackLoaded();
        }
    }

    @Override
    public void onAdPlaybackPaused() {
        for (final PlaybackAdStateChangeListener listener : mListeners) {
            listener.onAdPlaybackPaused();
        }
    }

    @Override
    public void onAdPlaybackPlaying() {
        for (final PlaybackAdStateChangeListener listener : mListeners) {
            listener.onAdPlaybackPlaying();
        }
    }

}
