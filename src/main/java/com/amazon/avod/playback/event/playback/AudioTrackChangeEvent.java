/*
 * Reports a switch of audio track: the start position, language code, consumption id and track id.
 * No session id is passed to the base event.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Posted when the audio track changes.
 */
public class AudioTrackChangeEvent extends PlaybackEvent {
    public final String mLanguageCode;
    public final String mConsumptionId;
    public final String mAudioTrackId;

    public AudioTrackChangeEvent(final TimeSpan startTime, final String languageCode, final String consumptionId, final String audioTrackId) {
        super(startTime, null);
        mLanguageCode = languageCode;
        mConsumptionId = consumptionId;
        mAudioTrackId = audioTrackId;
    }
}
