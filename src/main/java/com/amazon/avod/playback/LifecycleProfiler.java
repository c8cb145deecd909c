/*
 * Contract for a playback lifecycle timer keyed by LifecycleProfilerMetrics values; callers pair
 * start and end for each metric, then pass the reporters to reportMetric.
 */
package com.amazon.avod.playback;

import com.amazon.avod.pmet.LifecycleProfilerMetrics;

import java.util.List;

/**
 * Times the stages of a playback lifecycle: each metric is started and ended once, then all
 * durations are handed to reporters.
 */
public interface LifecycleProfiler {

    void start(LifecycleProfilerMetrics metric);

    void end(LifecycleProfilerMetrics metric);

    /**
     * Hands the durations measured so far to each reporter and forgets them.
     */
    void reportMetric(List<LifecycleProfilerReporter> reporters);
}
