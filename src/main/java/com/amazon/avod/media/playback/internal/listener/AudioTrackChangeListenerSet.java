package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.google.common.base.Optional;

/**
 * This event listener set will notify the 
 * {@link AudioTrackChangeListener} on
 * an event. This is reason to believe that delegates call 
 * the listeners which are subscribed to the Listener Set.
 */
public class AudioTrackChangeListenerSet extends EventListenerSet<AudioTrackChangeListener> implements AudioTrackChangeListener {

    /**
     * Fans the completion status out to every subscriber. With no subscribers it does nothing.
     */
    @Override
    public void onAudioTrackChangeCompleted(Status status) {
        // The lock stays held through each callback, so a slow listener stalls any thread that
        // also synchronizes on mListeners.
        synchronized (mListeners) {
            for(AudioTrackChangeListener listener : mListeners) {
                listener.onAudioTrackChangeCompleted(status);
            }
        }
    }
    @Override
    public void onAudioTrackChangeStarted(Optional<String> currentTrackId, Optional<String> targetTrackId) {
        synchronized (mListeners) {
            for(AudioTrackChangeListener listener : mListeners) {
                listener.onAudioTrackChangeStarted(currentTrackId, targetTrackId);
            }
        }
    }

}
