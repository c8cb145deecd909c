package com.amazon.avod.playback;

import com.amazon.avod.pmet.LifecycleProfilerMetrics;

import java.util.List;

/**
 * No-op implementation of {@link LifecycleProfiler}.
 */
public class NoopLifecycleProfiler implements LifecycleProfiler {

    /**
     * Every method ignores its arguments, null included, so callers can profile unconditionally
     * when profiling is off.
     */
    @Override
    public void end(final LifecycleProfilerMetrics timerName) {
        // No op implementation
    }

    @Override
    public void reportMetric(final List<LifecycleProfilerReporter> reporters) {
        // No op implementation
    }

    @Override
    public void start(final LifecycleProfilerMetrics timerName) {
        // No op implementation
    }
}
