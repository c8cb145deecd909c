/*
 * Measures how far apart the first audio and video presentation times are, once both first-sample
 * timestamps have been filled in from outside. It logs that gap and sends it to the playback event
 * reporter as an information metric.
 */
package com.amazon.avod.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Simple class to report some A/V Synchronization related information to QOS.
 */
public class AVSyncDebugReporter {
    
    public final PlaybackEventReporter mPlaybackEventReporter;
    
    /**
     * Both stay null until assigned, and reportPTSDelta does nothing while either is null.
     */
    @Nullable public Long mFirstAudioSamplePtsInNs = null;
    @Nullable public Long mFirstVideoSamplePtsInNs = null;

    public AVSyncDebugReporter(@Nonnull final PlaybackEventReporter playbackEventReporter) {
        Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
        mPlaybackEventReporter = playbackEventReporter;
    }
    
    public void reportPTSDelta() {
        if (mFirstAudioSamplePtsInNs != null && mFirstVideoSamplePtsInNs != null) {
            // The conversion truncates: 1,500,400,000 ns becomes 1500 ms.
            final long firstAudioSamplePtsInMs = TimeUnit.MILLISECONDS.convert(mFirstAudioSamplePtsInNs,
                                                                               TimeUnit.NANOSECONDS);
            final long firstVideoSamplePtsInMs =
                    TimeUnit.MILLISECONDS.convert(mFirstVideoSamplePtsInNs, TimeUnit.NANOSECONDS);
            // Taken as an absolute gap, so order doesn't matter: audio at 1500 ms and video at
            // 1460 ms give 40.
            final long PTSDiffInMs = Math.abs(firstAudioSamplePtsInMs - firstVideoSamplePtsInMs);

            final String message = String.format(Locale.US,
                                            "RendererDebug Info AudioSamplePTSInMs:%d, VideoSamplePTSInMs:%d, Diff:%d",
                                            firstAudioSamplePtsInMs, firstVideoSamplePtsInMs, PTSDiffInMs);
            DLog.logf(message);
            // The gap is sent as the metric duration and the same text as its message; each call
            // sends it again.
            mPlaybackEventReporter.reportMetric(
                    QOSEventName.Information.toString(),
                    "RendererDebugInformation",
                    TimeSpan.fromMilliseconds(PTSDiffInMs),
                    message,
                    null);
        }
    }

}
