package com.amazon.avod.media.playback.support;

/**
 * Provides callbacks to listen to renderer performance events.
 */
public interface RendererPerformanceEventListener {
    /**
     * Called at intervals set in time in {@link RendererConfiguration#performReportingIntervalMillis}.
     * When a metric reported in this callback has low performance recorded as set by {@link RendererConfiguration},
     * then isLowPerformance flag is set to true.
     *
     * @param performanceData : contains rendering statistics for all metrics captured on the period
     */
    void onLowPerformanceReported(final RendererPerformanceData performanceData);
}
