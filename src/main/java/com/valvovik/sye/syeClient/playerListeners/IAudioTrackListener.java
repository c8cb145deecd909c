/*
 * Receives values that SyePlayer parses from native JSON: one stream description per change, and
 * the offered tracks as a single list.
 */
package com.valvovik.sye.syeClient.playerListeners;

import com.valvovik.sye.syeClient.audio.ISyeAudioStreamInfo;
import com.valvovik.sye.syeClient.audio.ISyeAudioTrack;

import java.util.List;

/**
 * Audio stream changes and the audio tracks on offer.
 */
public interface IAudioTrackListener {
    void onAudioStreamChange(ISyeAudioStreamInfo syeAudioStreamInfo);

    void onAvailableAudioTracks(List<ISyeAudioTrack> audioTracks);
}
