/*
 * Turns a map of lifecycle stage durations into Profiler timer reports, one for each entry that
 * has a value.
 */
package com.amazon.avod.pmet;

import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.LifecycleProfilerReporter;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Map;

/**
 * Emits lifecycle profiler traces to PMET: one TTFF trace timer per measured stage, pivoted by the
 * stage's label. Stages still running (null duration) are left out.
 */
public class PmetLifecycleProfilerReporter implements LifecycleProfilerReporter {

    @Override
    public void reportMetric(final Map<LifecycleProfilerMetrics, Long> metricsMap) {
        Preconditions.checkNotNull(metricsMap, "metricsMap");
        for (final Map.Entry<LifecycleProfilerMetrics, Long> entry : metricsMap.entrySet()) {
            // Null values are skipped before longValue() is called, since unboxing a null Long
            // would throw. A map holding only nulls reports nothing.
            if (entry.getValue() != null) {
                // Every report shares the TTFF_TRACE name and differs only by the stage's
                // reportable string. For example, an entry with value 120 yields one timer of 120
                // for that stage.
                Profiler.reportTimerMetric(new DurationMetric(PlaybackPmetMetric.TTFF_TRACE.mMetricName,
                        ImmutableList.of(entry.getKey().mReportableString), entry.getValue().longValue()));
            }
        }
    }
}
