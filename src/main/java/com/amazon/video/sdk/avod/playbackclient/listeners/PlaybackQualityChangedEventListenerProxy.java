/*
 * Forwards audio quality, video quality and dynamic range changes to each listener in the
 * inherited mListeners collection, passing arguments through unchanged. The proxy stores and
 * filters nothing, so each registered listener sees each event in the collection's iteration
 * order, and an exception from one listener prevents delivery to those after it.
 */
package com.amazon.video.sdk.avod.playbackclient.listeners;

import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackQualityChangedEventListener;

import javax.annotation.Nonnull;

public class PlaybackQualityChangedEventListenerProxy extends SetListenerProxy<PlaybackQualityChangedEventListener> implements
        PlaybackQualityChangedEventListener
{
    @Override
    public void onAudioQualityChanged(int oldIndex, @Nonnull final AudioFormat format,
                                      @Nonnull final PlaybackEventContext playbackEventContext) {
        for (final PlaybackQualityChangedEventListener listener : mListeners) {
            listener.onAudioQualityChanged(oldIndex, format, playbackEventContext);
        }
    }

    @Override
    public void onDynamicRangeChange(final boolean isAtLeastHdr) {
        for (final PlaybackQualityChangedEventListener listener : mListeners) {
            listener.onDynamicRangeChange(isAtLeastHdr);
        }
    }

    /**
     * The same availableResolutions array instance goes to every listener, so a change one
     * listener makes to its contents is seen by the listeners called after it.
     */
    @Override
    public void onVideoQualityChanged(int oldIndex, @Nonnull final VideoResolution resolution,
                                      @Nonnull final VideoResolution[] availableResolutions,
                                      @Nonnull final PlaybackEventContext playbackEventContext) {
        for (final PlaybackQualityChangedEventListener listener : mListeners) {
            listener.onVideoQualityChanged(oldIndex, resolution, availableResolutions, playbackEventContext);
        }
    }
}
