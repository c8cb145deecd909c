/*
 * Wraps a performance report with the position it applies to. The report is held as given, and no
 * session id is attached.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.PlaybackPerformanceReport;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Posted when a playback performance problem is detected.
 */
public class PlaybackPerformanceEvent extends PlaybackEvent {
    public final PlaybackPerformanceReport mPerformanceReport;

    public PlaybackPerformanceEvent(final TimeSpan startTime, final PlaybackPerformanceReport performanceReport) {
        super(startTime, null);
        mPerformanceReport = performanceReport;
    }
}
