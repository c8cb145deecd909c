/*
 * Fans buffering callbacks (start, progress and end) out to each listener in the inherited
 * mListeners collection, one after another on the calling thread. Nothing is buffered or tracked
 * here, and no start/end pairing is checked. Each call is a plain loop, so an exception from one
 * listener stops delivery to the rest for that event.
 */
package com.amazon.video.sdk.avod.playbackclient.listeners;

import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.playback.BufferingAnalysis;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Used for receiving buffer event callbacks from PlaybackSession.
 */
public class PlaybackSessionBufferEventListenerProxy extends SetListenerProxy<PlaybackSessionBufferEventListener> implements
            PlaybackSessionBufferEventListener
{

    @Override
    public void onBufferEnd(@Nonnull final PlaybackBufferEventType bufferEventType,
                            @Nonnull final PlaybackEventContext playbackEventContext) {
        for (final PlaybackSessionBufferEventListener listener : mListeners) {
            listener.onBufferEnd(bufferEventType, playbackEventContext);
        }
    }

    /**
     * The buffer length arrives as a float in milliseconds and reaches every listener without
     * rounding or unit conversion.
     */
    @Override
    public void onBufferProgress(final float currentBufferLengthInMilliseconds) {
        for (final PlaybackSessionBufferEventListener listener : mListeners) {
            listener.onBufferProgress(currentBufferLengthInMilliseconds);
        }
    }

    /**
     * bufferingAnalysis may be null and is passed through as-is, so each listener must cope with a
     * missing analysis.
     */
    @Override
    public void onBufferStart(@Nonnull final PlaybackBufferEventType bufferEventType,
                              @Nonnull final PlaybackEventContext playbackEventContext,
                              @Nullable final BufferingAnalysis bufferingAnalysis) {
        for (final PlaybackSessionBufferEventListener listener : mListeners) {
            listener.onBufferStart(bufferEventType, playbackEventContext, bufferingAnalysis);
        }
    }

}
