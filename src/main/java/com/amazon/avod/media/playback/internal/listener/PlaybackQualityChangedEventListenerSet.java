/*
 * Passes audio, video and dynamic-range quality changes on to each
 * PlaybackQualityChangedEventListener in mListeners. Every callback holds the mListeners lock
 * while it calls the listeners in turn and passes the arguments through unchanged.
 */
package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackQualityChangedEventListener;

/**
 * This event listener set will notify the 
 * {@link PlaybackQualityChangedEventListener} on
 * an event. This is reason to believe that delegates call 
 * the listeners which are subscribed to the Listener Set.
 */
public class PlaybackQualityChangedEventListenerSet extends EventListenerSet<PlaybackQualityChangedEventListener> implements PlaybackQualityChangedEventListener {

    /**
     * Constructor
     */
    public PlaybackQualityChangedEventListenerSet() {
        // Relies on EventListenerSet for listener storage.
        super();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onAudioQualityChanged(final int previousQualityIndex, final AudioFormat audioFormat, final PlaybackEventContext playbackEventContext) {
        // Listeners are called one after another while the lock is held, so a slow listener delays
        // the rest and any other code waiting on mListeners.
        synchronized (mListeners) {
            for(final PlaybackQualityChangedEventListener listener : mListeners) {
                listener.onAudioQualityChanged(previousQualityIndex, audioFormat, playbackEventContext);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDynamicRangeChange(final boolean isWidevineHdrRendition) {
        // The HDR flag is a primitive, so each listener gets its own copy of the value.
        synchronized (mListeners) {
            for(final PlaybackQualityChangedEventListener listener : mListeners) {
                listener.onDynamicRangeChange(isWidevineHdrRendition);
            }
        }

    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onVideoQualityChanged(final int bitrate, final VideoResolution qualityLevel,
            final VideoResolution[] supportedResolutions,
            final PlaybackEventContext playbackEventContext) {
        // The same supportedResolutions array reference reaches each listener, so a change one
        // listener makes to its elements is seen by the listeners called after it.
        synchronized (mListeners) {
            for(final PlaybackQualityChangedEventListener listener : mListeners) {
                listener.onVideoQualityChanged(bitrate, qualityLevel, supportedResolutions, playbackEventContext);
            }
        }
    }


}
