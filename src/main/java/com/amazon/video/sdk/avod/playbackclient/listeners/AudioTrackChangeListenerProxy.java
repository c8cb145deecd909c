/*
 * Broadcasts audio track change callbacks to each listener in the inherited mListeners collection,
 * passing the same status or Optional language values to all of them. Listeners run one after
 * another on the caller's thread, and an exception from one stops the rest.
 */
package com.amazon.video.sdk.avod.playbackclient.listeners;

import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;

public class AudioTrackChangeListenerProxy extends SetListenerProxy<AudioTrackChangeListener> implements AudioTrackChangeListener
{
    @Override
    public void onAudioTrackChangeCompleted(@Nonnull final Status status) {
        for (final AudioTrackChangeListener listener : mListeners) {
            listener.onAudioTrackChangeCompleted(status);
        }
    }

    @Override
    public void onAudioTrackChangeStarted(@Nonnull final Optional<String> previousLanguage, @Nonnull final Optional<String> nextLanguage) {
        for (final AudioTrackChangeListener listener : mListeners) {
            listener.onAudioTrackChangeStarted(previousLanguage, nextLanguage);
        }
    }
}
