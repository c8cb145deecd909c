/*
 * Reports that rendered samples now have another bitrate. The event is tagged with the sample
 * type, so listeners can tell which kind of stream changed. The new bitrate can be read from the
 * public field or from getNewBitrate.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.amazon.avod.playback.sampling.SampleType;

/**
 * Posted when the renderer plays samples of another bitrate.
 */
public class BitrateChangeEvent extends PlaybackEvent {
    public final int mNewBitrate;
    public final SampleType mSampleType;

    public BitrateChangeEvent(final TimeSpan startTime, final int newBitrate, final int lastBitrate, final SampleType sampleType) {
        super(startTime, null);
        mNewBitrate = newBitrate;
        mSampleType = sampleType;
    }

    public int getNewBitrate() {
        return mNewBitrate;
    }
}
