/*
 * Acts as one PlaybackEventListener that passes each playback lifecycle callback on to every
 * listener in the inherited mListeners collection. Each method locks mListeners, loops over it and
 * makes the same call with the same arguments on the caller's thread.
 */
package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.playback.PlaybackEventListener;

/**
 * This event listener set will notify the 
 * {@link PlaybackEventListener} on
 * an event. This is reason to believe that delegates call 
 * the listeners which are subscribed to the Listener Set.
 */
public class PlaybackEventListenerSet extends EventListenerSet<PlaybackEventListener> implements PlaybackEventListener {

    /**
     * Constructor
     */
    public PlaybackEventListenerSet() {
        // Adds no state of its own; the listener collection comes from EventListenerSet.
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCompletion() {
        // Holding the mListeners monitor for the whole loop keeps any other code that synchronizes
        // on it waiting until every listener has returned.
        synchronized (mListeners) {
            for(final PlaybackEventListener listener : mListeners) {
                listener.onCompletion();
            }
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onError(final MediaErrorCode errorCode) {
        // If a listener throws, the exception leaves the loop and the listeners after it do not
        // receive this error code.
        synchronized (mListeners) {
            for(final PlaybackEventListener listener : mListeners) {
                listener.onError(errorCode);
            }
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onPrepared(final PlaybackDataSource dataSource) {
        synchronized (mListeners) {
            for(final PlaybackEventListener listener : mListeners) {
                listener.onPrepared(dataSource);
            }
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onStarted(final PlaybackDataSource dataSource) {
        synchronized (mListeners) {
            for(final PlaybackEventListener listener : mListeners) {
                listener.onStarted(dataSource);
            }
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onTerminated() {
        // With no registered listeners the loop is skipped and the call has no effect.
        synchronized (mListeners) {
            for(final PlaybackEventListener listener : mListeners) {
                listener.onTerminated();
            }
        }
    }



}
