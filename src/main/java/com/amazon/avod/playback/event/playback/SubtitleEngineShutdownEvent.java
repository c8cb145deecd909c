/*
 * Hands the subtitle engine's aggregator to listeners at shutdown, stamped with the given time.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.amazon.avod.playback.subtitles.SubtitlesAggregator;

/**
 * Posted when the subtitle engine shuts down, with its aggregated subtitle statistics.
 */
public class SubtitleEngineShutdownEvent extends PlaybackEvent {
    /**
     * Public and final, so listeners read the statistics straight from the field; there is no
     * getter.
     */
    public final SubtitlesAggregator mSubtitlesAggregator;

    public SubtitleEngineShutdownEvent(final TimeSpan startTime, final SubtitlesAggregator subtitlesAggregator) {
        super(startTime, null);
        mSubtitlesAggregator = subtitlesAggregator;
    }
}
