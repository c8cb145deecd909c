/*
 * Shared base for quality change events. It holds the new bitrate next to the start position and
 * attaches no session id.
 */
package com.amazon.avod.playback.event;

import com.amazon.avod.media.TimeSpan;

/**
 * Base of the audio and video quality change events: the bitrate of the quality level now played.
 */
public abstract class QualityChangeEvent extends PlaybackEvent {
    public final int mBitrate;

    protected QualityChangeEvent(final TimeSpan startTime, final int bitrate) {
        super(startTime, null);
        mBitrate = bitrate;
    }

    public int getBitrate() {
        return mBitrate;
    }
}
