package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.LiveEventStateListener;

/**
 * This event listener set will notify the 
 * {@link LiveEventStateListener} on
 * an event. This is reason to believe that delegates call 
 * the listeners which are subscribed to the Listener Set.
 */
public class LiveEventStateListenerSet extends EventListenerSet<LiveEventStateListener> implements LiveEventStateListener {

    /**
     * Constructor
     */
    public LiveEventStateListenerSet() {
        super();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onEventEnd() {
        // Holding the lock across the loop keeps out other threads that lock mListeners until
        // every listener has returned.
        synchronized (mListeners) {
            for (final LiveEventStateListener listener : mListeners) {
                // An exception here skips the remaining listeners.
                listener.onEventEnd();
            }
        }
    }
}
