/*
 * Relays playback state callbacks (start, pause, resume, seek start and end, restart success and
 * stop) to each listener in the inherited mListeners collection. Every method is the same
 * synchronous loop with arguments passed unchanged. Listeners therefore receive events in the
 * order the caller invokes this proxy and, within one event, in the collection's iteration order.
 * The proxy adds no state and does no ordering checks, so a seek end is forwarded even without a
 * preceding seek start. A listener that throws stops delivery to those after it.
 */
package com.amazon.video.sdk.avod.playbackclient.listeners;

import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackStateEventListener;

import javax.annotation.Nonnull;

public class PlaybackStateEventListenerProxy extends SetListenerProxy<PlaybackStateEventListener> implements PlaybackStateEventListener
{
    @Override
    public void onPause(@Nonnull final PlaybackEventContext playbackEventContext) {
        for (final PlaybackStateEventListener listener : mListeners) {
            listener.onPause(playbackEventContext);
        }
    }

    /**
     * Unlike the other callbacks here, this one carries no PlaybackEventContext, so listeners get
     * no context for a restart.
     */
    @Override
    public void onRestartSuccess() {
        for (final PlaybackStateEventListener listener : mListeners) {
            listener.onRestartSuccess();
        }
    }

    @Override
    public void onResume(@Nonnull final PlaybackEventContext playbackEventContext) {
        for (final PlaybackStateEventListener listener : mListeners) {
            listener.onResume(playbackEventContext);
        }
    }

    @Override
    public void onSeekEnd(@Nonnull final PlaybackEventContext playbackEventContext) {
        for (final PlaybackStateEventListener listener : mListeners) {
            listener.onSeekEnd(playbackEventContext);
        }
    }

    @Override
    public void onSeekStart(@Nonnull final TimeSpan destinationTimecode, @Nonnull final PlaybackEventContext playbackEventContext) {
        for (final PlaybackStateEventListener listener : mListeners) {
            listener.onSeekStart(destinationTimecode, playbackEventContext);
        }
    }

    @Override
    public void onStart(@Nonnull final PlaybackEventContext playbackEventContext) {
        for (final PlaybackStateEventListener listener : mListeners) {
            listener.onStart(playbackEventContext);
        }
    }

    @Override
    public void onStop(@Nonnull final PlaybackEventContext playbackEventContext) {
        for (final PlaybackStateEventListener listener : mListeners) {
            listener.onStop(playbackEventContext);
        }
    }

}
