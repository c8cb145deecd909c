/*
 * Periodic progress snapshot taken while playing: the current position in nanoseconds becomes the
 * event time, and the last rendered and last submitted video timestamps, renderer performance data
 * and the current period id travel with it for listeners to read.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.support.RendererPerformanceData;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Posted periodically while playing, with the renderer positions and performance.
 */
public class StatusEvent extends PlaybackEvent {
    /**
     * Nanoseconds, the same unit as the position the event time is built from.
     */
    public final long mLastRenderedTimestampInNanoseconds;
    /**
     * Nanosecond timestamp of the last video sample passed to the native renderer.
     */
    public final long mLastSubmittedVideoToNativeInNanoseconds;
    public final RendererPerformanceData mRendererPerformanceData;
    /**
     * Period of the primary audio stream at the current position, null when unknown.
     */
    public final String mLastPeriodId;

    public StatusEvent(final long currentPlaybackTimeInNanoseconds, final long lastRenderedTimestampInNanoseconds, final long lastSubmittedVideoToNativeInNanoseconds, final long lastSubmittedAudioToNativeInNanoseconds, final RendererPerformanceData rendererPerformanceData, final String lastPeriodId) {
        // The position is wrapped straight into a TimeSpan, with no unit conversion here.
        super(new TimeSpan(currentPlaybackTimeInNanoseconds), null);
        mLastRenderedTimestampInNanoseconds = lastRenderedTimestampInNanoseconds;
        mLastSubmittedVideoToNativeInNanoseconds = lastSubmittedVideoToNativeInNanoseconds;
        mRendererPerformanceData = rendererPerformanceData;
        mLastPeriodId = lastPeriodId;
    }

    public long getLastRenderedTimestampNS() {
        return mLastRenderedTimestampInNanoseconds;
    }

    public RendererPerformanceData getRendererPerformanceData() {
        return mRendererPerformanceData;
    }
}
