/*
 * Forwards one counter metric to the static Profiler after a null check.
 */
package com.amazon.avod.pmet;

import com.amazon.avod.perf.CounterMetric;
import com.amazon.avod.perf.Profiler;
import com.google.common.base.Preconditions;

/**
 * Reports counter metrics of a playback to PMET through the {@link Profiler}.
 */
public class PMETEventReporter {
    public void reportCounterMetric(final CounterMetric counterMetric) {
        // A null argument fails fast with a NullPointerException naming counterMetric, so nothing
        // null reaches the Profiler.
        Preconditions.checkNotNull(counterMetric, "counterMetric");
        Profiler.reportCounterMetric(counterMetric);
    }
}
