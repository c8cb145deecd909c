package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.PlaybackContentEventListener;

/**
 * This event listener set will notify the 
 * {@link PlaybackContentEventListener} on
 * an event. This is reason to believe that delegates call 
 * the listeners which are subscribed to the Listener Set.
 */
public class PlaybackContentEventListenerSet extends EventListenerSet<PlaybackContentEventListener> implements PlaybackContentEventListener {

    /**
     * Constructor
     */
    public PlaybackContentEventListenerSet() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onContentDownloaded() {
        // Listeners run under the mListeners lock, which blocks other threads that take it.
        synchronized (mListeners) {
            for (final PlaybackContentEventListener listener : mListeners) {
                listener.onContentDownloaded();
            }
        }    
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onContentMetadataAvailable(final VideoResolution[] supportedResolutions, final double maxBitrate) {
        // Every listener receives the same supportedResolutions array, not a copy. A change one
        // listener makes to it is seen by the listeners after it.
        synchronized (mListeners) {
            for (final PlaybackContentEventListener listener : mListeners) {
                listener.onContentMetadataAvailable(supportedResolutions, maxBitrate);
            }
        }    
    }
}
