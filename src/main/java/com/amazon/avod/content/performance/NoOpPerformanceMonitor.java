/*
 * Every method is empty, so begin keeps no accessor or state and reports are dropped; use it where
 * a PerformanceMonitor is required but no reaction to rendering trouble is wanted.
 */
package com.amazon.avod.content.performance;

import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.playback.PlaybackPerformanceReport;

/**
 * A {@link PerformanceMonitor} that never restricts the quality.
 */
public class NoOpPerformanceMonitor implements PerformanceMonitor {
    @Override
    public void begin(final ContentAccessor contentAccessor, final ContentSessionState sessionState, final StreamIndex streamIndex) {
    }

    @Override
    public void end() {
    }

    @Override
    public void setPlaybackPerformanceReport(final PlaybackPerformanceReport currentReport) {
    }
}
