/*
 * Jumps the player past a server-inserted ad break and records that jump. When run, it seeks the
 * VideoPlayer to the manifest position held in span with the AD_SEEK_OVER cause. It then builds a
 * US-locale note with the break's absolute start and end, the adjusted start and span, and passes
 * it to the PlaybackEventReporter as an AdBreakSeekOver AdEvent. Last, it counts
 * AD_BREAK_SEEK_OVER on the metric reporter. All inputs are fixed in the constructor, so one
 * instance describes one break.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.pmet.ServerInsertedStreamPmetMetrics;
import com.google.common.base.Preconditions;

import java.util.Locale;

public final class AdBreakSeekOverTask implements Runnable {
    public final VideoPlayer player;
    public final TimeSpan span;
    public final TimeSpan absoluteStart;
    public final TimeSpan absoluteEnd;
    public final TimeSpan adjustedStart;
    public final PlaybackEventReporter reporter;
    public final PlaybackPmetMetricReporter metricReporter;
    @Override
    public final void run() {
        // A null player fails here with a NullPointerException before any seek or report happens.
        Preconditions.checkNotNull(this.player, "videoPlayer");
        // span is the adjusted absolute end of the ad break
        this.player.seekToManifestPosition(this.span.getTotalMilliseconds(), SeekAction.SeekCause.AD_SEEK_OVER);
        final String note = String.format(Locale.US,
                "ServerInsertedPlaybackSession: Triggering adBreak seekover. absoluteAdBreakStart: %s,  absoluteAdBreakEnd: %s,  adjustedAbsoluteAdBreakStart: %s,  adjustedAbsoluteAdBreakEnd: %s",
                this.absoluteStart, this.absoluteEnd, this.adjustedStart, this.span);
        // The reporter is checked only after the seek, so a null reporter throws after the player
        // has already been sent to span.
        Preconditions.checkNotNull(this.reporter, "playbackEventReporter");
        this.reporter.reportMetric("AdEvent", "AdBreakSeekOver", null, note, null);
        this.metricReporter.reportServerInsertedStreamMetrics(ServerInsertedStreamPmetMetrics.AD_BREAK_SEEK_OVER);
    }

    public AdBreakSeekOverTask(final VideoPlayer player, final TimeSpan span,
                        final TimeSpan absoluteStart, final TimeSpan absoluteEnd,
                        final TimeSpan adjustedStart, final PlaybackEventReporter reporter,
                        final PlaybackPmetMetricReporter metricReporter) {
        this.player = player;
        this.span = span;
        this.absoluteStart = absoluteStart;
        this.absoluteEnd = absoluteEnd;
        this.adjustedStart = adjustedStart;
        this.reporter = reporter;
        this.metricReporter = metricReporter;
    }
}
