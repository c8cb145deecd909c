/*
 * Lets a group of VideoPresentationEventListener objects be treated as one by forwarding each
 * presentation callback (prepared, started, completion, error, terminated) to every entry in
 * mListeners. Each method synchronizes on mListeners, iterates, and passes the VideoPresentation
 * and the other arguments through unchanged.
 */
package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;

/**
 * This event listener set will notify the 
 * {@link VideoPresentationEventListener} on
 * an event. This is reason to believe that delegates call 
 * the listeners which are subscribed to the Listener Set.
 */
public class VideoPresentationEventListenerSet extends EventListenerSet<VideoPresentationEventListener> implements VideoPresentationEventListener {

    /**
     * Constructor
     */
    public VideoPresentationEventListenerSet() {
        // Storage and registration of listeners come from EventListenerSet.
        super();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCompletion(final VideoPresentation videoPresentation) {
        // Holding the lock while calling out means a listener that blocks also stalls any other
        // thread synchronizing on mListeners.
        synchronized (mListeners) {
            for (final VideoPresentationEventListener listener : mListeners) {
                listener.onCompletion(videoPresentation);
            }
        }

    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onError(final VideoPresentation videoPresentation, final MediaErrorCode errorCode) {
        // The same presentation and error code reach each listener; a listener that throws ends
        // the loop for those after it.
        synchronized (mListeners) {
            for (final VideoPresentationEventListener listener : mListeners) {
                listener.onError(videoPresentation, errorCode);
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPrepared(final VideoPresentation videoPresentation, final PlaybackDataSource source) {
        // source is forwarded as received, with no null check here.
        synchronized (mListeners) {
            for (final VideoPresentationEventListener listener : mListeners) {
                listener.onPrepared(videoPresentation, source);
            }
        }

    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onStarted(final VideoPresentation videoPresentation, final PlaybackDataSource source) {
        synchronized (mListeners) {
            for (final VideoPresentationEventListener listener : mListeners) {
                listener.onStarted(videoPresentation, source);
            }
        }

    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onTerminated() {
        // This is the only callback here that carries no presentation, so listeners cannot tell
        // from its arguments which presentation ended.
        synchronized (mListeners) {
            for (final VideoPresentationEventListener listener : mListeners) {
                listener.onTerminated();
            }
        }
    }

}
