package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.PlaybackTimeDataEventListener;

/**
 * This event listener set will notify the 
 * {@link PlaybackTimeDataEventListener} on
 * an event. This is reason to believe that delegates call 
 * the listeners which are subscribed to the Listener Set.
 */
public class PlaybackTimeDataChangeEventListenerSet extends EventListenerSet<PlaybackTimeDataEventListener> implements PlaybackTimeDataEventListener {

    /**
     * Constructor
     */
    public PlaybackTimeDataChangeEventListenerSet() {
        super();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onTimeDataChange(long timeSourceUtcSec) {
        // timeSourceUtcSec is passed to each listener without checks, so zero or negative values
        // reach them as they are.
        synchronized (mListeners) {
            for (final PlaybackTimeDataEventListener listener : mListeners) {
                // An exception here skips the remaining listeners and propagates to the caller.
                listener.onTimeDataChange(timeSourceUtcSec);
            }
        }

    }

}
