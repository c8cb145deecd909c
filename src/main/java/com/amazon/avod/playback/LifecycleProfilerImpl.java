/*
 * Times lifecycle metrics with one stopwatch per metric, kept in a concurrent map. A metric is
 * meant to go through start, then end, then reportMetric. reportMetric turns every timer into
 * milliseconds, hands that one map to each reporter, and then drops all timers, so each cycle
 * starts empty.
 */
package com.amazon.avod.playback;

import com.amazon.avod.pmet.LifecycleProfilerMetrics;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Stopwatch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of {@link LifecycleProfiler}. Stores pairs of ({@link LifecycleProfilerMetrics},
 * {@link Stopwatch}) inside {@link #mTimerMap}. This map will be empty after a call to
 * {@link #reportMetric(List)}.
 */
public class LifecycleProfilerImpl implements LifecycleProfiler {

    public final ConcurrentMap<LifecycleProfilerMetrics, Stopwatch> mTimerMap;

    public LifecycleProfilerImpl() {
        mTimerMap = new ConcurrentHashMap<>();
    }

    @Override
    public void end(final LifecycleProfilerMetrics metric) {
        final Stopwatch timer = mTimerMap.get(metric);
        if (timer == null) {
            DLog.warnf("mTimerMap does not contain %s", metric);
            return;
        }

        // Guava's Stopwatch throws IllegalStateException when stopped twice, so this check makes a
        // repeated end call harmless.
        if (timer.isRunning()) {
            timer.stop();
        }
    }

    @Override
    public void reportMetric(final List<LifecycleProfilerReporter> reporters) {
        final Map<LifecycleProfilerMetrics, Long> metricsToReport = new HashMap<>(reporters.size());

        for (Map.Entry<LifecycleProfilerMetrics, Stopwatch> timerEntry : mTimerMap.entrySet()) {
            Stopwatch timer = timerEntry.getValue();
            // A timer that was started but never ended is reported as null rather than as a
            // partial time.
            Long duration = timer.isRunning() ? null : timer.elapsed(TimeUnit.MILLISECONDS);
            metricsToReport.put(timerEntry.getKey(), duration);
        }

        for (LifecycleProfilerReporter reporter : reporters) {
            reporter.reportMetric(metricsToReport);
        }

        mTimerMap.clear();
    }

    @Override
    public void start(final LifecycleProfilerMetrics metric) {
        // A second start keeps the first stopwatch, so the elapsed time still counts from the
        // first start.
        if (mTimerMap.containsKey(metric)) {
            DLog.warnf("mTimerMap already contains %s", metric);
            return;
        }

        final Stopwatch timer = Stopwatch.createStarted(Tickers.ANDROID_TICKER);
        mTimerMap.put(metric, timer);
    }

}
