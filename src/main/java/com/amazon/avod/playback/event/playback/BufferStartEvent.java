/*
 * Reports that buffering began at a position. It says whether that position was already cached on
 * the device and, when the cause is known, gives an analysis of it. Listeners must null-check the
 * analysis. The getters return the same values as the public fields.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.BufferingAnalysis;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Posted when playback starts buffering.
 */
public class BufferStartEvent extends PlaybackEvent {
    /**
     * Whether the position was in the region already cached on the device.
     */
    public final boolean mIsInCachedRegion;
    /**
     * Why the buffering happened, null when unknown.
     */
    public final BufferingAnalysis mBufferingAnalysis;

    public BufferStartEvent(final TimeSpan startTime, final boolean isInCachedRegion, final BufferingAnalysis bufferingAnalysis) {
        super(startTime, null);
        mIsInCachedRegion = isInCachedRegion;
        mBufferingAnalysis = bufferingAnalysis;
    }

    public boolean isInCachedRegion() {
        return mIsInCachedRegion;
    }

    public BufferingAnalysis getBufferingAnalysis() {
        return mBufferingAnalysis;
    }
}
