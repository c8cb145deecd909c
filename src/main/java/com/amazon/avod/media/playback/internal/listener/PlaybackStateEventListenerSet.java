/*
 * Broadcasts playback state changes (start, pause, resume, seek, stop, restart) to every
 * PlaybackStateEventListener in mListeners. Each callback takes the mListeners lock for the full
 * loop and hands the same context object to each listener in iteration order. Listeners therefore
 * run one after another on the thread that reports the state change.
 */
package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackStateEventListener;

/**
 * This event listener set will notify the 
 * {@link PlaybackStateEventListener} on
 * an event. This is reason to believe that delegates call 
 * the listeners which are subscribed to the Listener Set.
 */
public class PlaybackStateEventListenerSet extends EventListenerSet<PlaybackStateEventListener> implements PlaybackStateEventListener {

    /**
     * Constructor
     */
    public PlaybackStateEventListenerSet() {
        // Adds no state beyond what EventListenerSet provides.
        super();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause(final PlaybackEventContext playbackEventContext) {
        // An empty mListeners skips the loop, so the pause is dropped with no error.
        synchronized (mListeners) {
            for (PlaybackStateEventListener listener : mListeners) {
                     listener.onPause(playbackEventContext);                 
            }
        }   

    }
    /**
     * Restart success carries no context, so listeners get only the signal.
     */
    @Override
    /**
     * {@inheritDoc}
     */
    public void onRestartSuccess() {
        synchronized (mListeners) {
            for (PlaybackStateEventListener listener : mListeners) {
                listener.onRestartSuccess();                    
           }
        }    
    }
    @Override
    /**
     * {@inheritDoc}
     */
    public void onResume(final PlaybackEventContext playbackEventContext) {
        synchronized (mListeners) {
            for (PlaybackStateEventListener listener : mListeners) {
                listener.onResume(playbackEventContext);                    
            }
        }    
    }
    @Override
    /**
     * {@inheritDoc}
     */
    public void onSeekEnd(final PlaybackEventContext playbackEventContext) {
        synchronized (mListeners) {
            for (PlaybackStateEventListener listener : mListeners) {
                listener.onSeekEnd(playbackEventContext);
            }
        }     
    }
    /**
     * seekTarget is forwarded as given; this set keeps no record of it for the matching onSeekEnd.
     */
    @Override
    /**
     * {@inheritDoc}
     */
    public void onSeekStart(final TimeSpan seekTarget, final PlaybackEventContext playbackEventContext) {
        synchronized (mListeners) {
            for (PlaybackStateEventListener listener : mListeners) {
                listener.onSeekStart(seekTarget, playbackEventContext);
            }
        }        
    }
    /**
     * The mListeners lock is released once the loop finishes or an exception escapes it.
     */
    @Override
    /**
     * {@inheritDoc}
     */
    public void onStart(final PlaybackEventContext playbackEventContext) {
        synchronized (mListeners) {
            for (PlaybackStateEventListener listener : mListeners) {
                listener.onStart(playbackEventContext);
            }
        }    
    }
    /**
     * An exception from one listener ends the loop, so the listeners after it never learn of the
     * stop.
     */
    @Override
    /**
     * {@inheritDoc}
     */
    public void onStop(final PlaybackEventContext playbackEventContext) {
        synchronized (mListeners) {
            for (PlaybackStateEventListener listener : mListeners) {
                listener.onStop(playbackEventContext);
            }
        }    
    }
}
