package com.amazon.avod.playback.sye.listeners;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.audio.ISyeAudioStreamInfo;
import com.valvovik.sye.syeClient.audio.ISyeAudioTrack;
import com.valvovik.sye.syeClient.playerListeners.IAudioTrackListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that can hold {@link ISyeAudioTrack} objects of a playing stream.
 * The thread-safety model used in this class is to have the SyePlayer thread calling the callbacks and
 * update the respective elements in a synchronized way, and to have caller threads calling the getter
 * methods within synchronized block so that they fetch the latest value from other threads.
 */
public class AudioTracksHolder implements IAudioTrackListener {
    /**
     * Map of audio languages to audio tracks.
     */
    public Map<String, ISyeAudioTrack> mLanguageAudioTrackMap;

    /**
     * Metadata of the current audio track being played.
     */
    public ISyeAudioStreamInfo mCurrentAudioStreamInfo;

    public final Object mMutex;

    public AudioTracksHolder() {
        mMutex = new Object();
        // Starts as an empty map rather than null, so the map is never null even before the first
        // track list arrives.
        mLanguageAudioTrackMap = Collections.emptyMap();
    }

    /**
     * Returns the current language being played.
     */
    public String getCurrentAudioLanguage() {
        synchronized (mMutex) {
            // Null until the first onAudioStreamChange callback has arrived.
            return mCurrentAudioStreamInfo != null ? mCurrentAudioStreamInfo.getLanguage() : null;
        }
    }

    @Override
    public void onAudioStreamChange(ISyeAudioStreamInfo currentAudioStreamInfo) {
        synchronized (mMutex) {
            mCurrentAudioStreamInfo = currentAudioStreamInfo;
        }
    }

    @Override
    public void onAvailableAudioTracks(List<ISyeAudioTrack> availableAudioTracks) {
        Preconditions.checkNotNull(availableAudioTracks, "list of ISyeAudioTrack cannot be null");

        // An empty list keeps the previously stored tracks instead of clearing them.
        if (availableAudioTracks.isEmpty()) {
            return;
        }

        synchronized (mMutex) {
            // Each non-empty callback replaces the whole map, so tracks from an earlier list are
            // never merged with a later one.
            mLanguageAudioTrackMap = new HashMap<>(availableAudioTracks.size());
            for (final ISyeAudioTrack sat : availableAudioTracks) {
                DLog.logf("Sye AudioTrack, codec %s, language %s:%s, channels %s", sat.getAudioCodec(),
                        sat.getLanguage(), sat.getLanguageDescription(), sat.getNumChannels());
                // Tracks that share a language overwrite each other, so the last one in the list
                // wins for that key.
                mLanguageAudioTrackMap.put(sat.getLanguage(), sat);
            }
        }
    }
}
