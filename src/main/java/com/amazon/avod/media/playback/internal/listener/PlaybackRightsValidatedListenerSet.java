package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.PlaybackRightsValidatedListener;

/**
 * This event listener set will notify the 
 * {@link PlaybackRightsValidatedListener} on
 * an event. This is reason to believe that delegates call 
 * the listeners which are subscribed to the Listener Set.
 */
public class PlaybackRightsValidatedListenerSet extends EventListenerSet<PlaybackRightsValidatedListener> implements PlaybackRightsValidatedListener {

    /**
     * Constructor
     */
    public PlaybackRightsValidatedListenerSet() {
        super();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onPlaybackRightsValidated(final String playbackUrl, final String overrideCdn) {
        // playbackUrl and overrideCdn go to each listener as given, null included, in the set's
        // iteration order.
        synchronized (mListeners) {
            for(final PlaybackRightsValidatedListener listener : mListeners) {
                // An exception from one listener skips every later listener and reaches the
                // caller.
                listener.onPlaybackRightsValidated(playbackUrl, overrideCdn);
            }
        }    
    }

}
