/*
 * Relays buffering start, progress and end notifications to every
 * PlaybackSessionBufferEventListener in mListeners. Each method synchronizes on mListeners and
 * calls the matching method on each listener with unchanged arguments.
 */
package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.BufferingAnalysis;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;

/**
 * This event listener set will notify the 
 * {@link PlaybackSessionBufferEventListener} on
 * an event. This is reason to believe that delegates call 
 * the listeners which are subscribed to the Listener Set.
 */
public class PlaybackSessionBufferEventListenerSet extends EventListenerSet<PlaybackSessionBufferEventListener> implements PlaybackSessionBufferEventListener {

    /**
     * Constructor
     */
    public PlaybackSessionBufferEventListenerSet() {
        // Keeps no fields; registration is handled by the inherited set.
        super();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onBufferEnd(final PlaybackBufferEventType bufferEventType, final PlaybackEventContext playbackEventContext) {
        // The event type and context are passed on as received; this set neither checks them for
        // null nor pairs an end with an earlier start.
        synchronized (mListeners) {
            for (final PlaybackSessionBufferEventListener listener : mListeners) {
                listener.onBufferEnd(bufferEventType, playbackEventContext);
            }
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void onBufferProgress(final float progress) {
        // Still forwards the deprecated progress callback, so listeners that implement it keep
        // receiving values.
        synchronized (mListeners) {
            for (final PlaybackSessionBufferEventListener listener : mListeners) {
                listener.onBufferProgress(progress);
            }
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onBufferStart(final PlaybackBufferEventType bufferEventType, final PlaybackEventContext playbackEventContext,
            final BufferingAnalysis bufferingAnalysis) {
        // Java monitors are reentrant, so a listener that calls back into this set on the same
        // thread does not deadlock on mListeners.
        synchronized (mListeners) {
            for (final PlaybackSessionBufferEventListener listener : mListeners) {
                listener.onBufferStart(bufferEventType, playbackEventContext, bufferingAnalysis);
            }
        }
    }

}
