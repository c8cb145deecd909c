/*
 * Records an audio quality change. The start time and id go to QualityChangeEvent, and the new
 * AudioFormat is readable from the public field or from its getter.
 */
package com.amazon.avod.playback.event;

import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;

/**
 * Captures the information about downloaded/played audio profiles during current playback in
 * progress.
 */
public class AudioQualityChangeEvent extends QualityChangeEvent {
    public final AudioFormat mAudioFormat;

    public AudioQualityChangeEvent(final TimeSpan startTime,
                                   int id,
                                   AudioFormat audioFormat) {
        super(startTime, id);

        mAudioFormat = audioFormat;
    }

    public AudioFormat getAudioFormat() {
        return mAudioFormat;
    }
}
