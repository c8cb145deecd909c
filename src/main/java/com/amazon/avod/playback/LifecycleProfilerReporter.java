/*
 * Receives one map per report, from each lifecycle metric to its duration, and forwards it in its
 * own way.
 */
package com.amazon.avod.playback;

import com.amazon.avod.pmet.LifecycleProfilerMetrics;

import java.util.Map;

/**
 * Reports the durations a {@link LifecycleProfiler} measured, in milliseconds; a metric still
 * running when reported has a null duration.
 */
public interface LifecycleProfilerReporter {

    void reportMetric(Map<LifecycleProfilerMetrics, Long> metricsMap);
}
