package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.PlaybackAdStateChangeListener;

/**
 * This event listener set will notify the 
 * {@link PlaybackAdStateChangeListener} on
 * an event. This is reason to believe that delegates call 
 * the listeners which are subscribed to the Listener Set.
 */
public class PlaybackAdStateChangeListenerSet extends EventListenerSet<PlaybackAdStateChangeListener> implements PlaybackAdStateChangeListener {

    /**
     * Constructor
     */
    public PlaybackAdStateChangeListenerSet() {
        super();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onAdPlaybackCompleted() {
        // Listeners are called in the set's iteration order, one at a time, on the caller's
        // thread.
        synchronized (mListeners) {
            for (final PlaybackAdStateChangeListener listener : mListeners) {
                listener.onAdPlaybackCompleted();
            }
        }

    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onAdPlaybackLoaded() {
        // The lock is taken, then each listener is called. An empty set makes this a no-op.
        synchronized (mListeners) {
            for (final PlaybackAdStateChangeListener listener : mListeners) {
                listener.onAdPlaybackLoaded();
            }
        }

    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onAdPlaybackPaused() {
        // A listener that throws stops delivery to the rest, and the exception reaches the caller.
        synchronized (mListeners) {
            for (final PlaybackAdStateChangeListener listener : mListeners) {
                listener.onAdPlaybackPaused();
            }
        }

    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onAdPlaybackPlaying() {
        synchronized (mListeners) {
            for (final PlaybackAdStateChangeListener listener : mListeners) {
                listener.onAdPlaybackPlaying();
            }
        }

    }
}
