/*
 * Extends the basic counter with the source the metric is filed under and its priority. The name,
 * types and count go to SimpleCounterMetric, whose fields the templates and toString read back.
 */
package com.amazon.avod.metrics.pmet.internal;

import com.amazon.avod.metrics.pmet.MetricSource;
import com.amazon.avod.perf.MetricPriority;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Locale;

/**
 * A counter metric whose name and types were formatted from a template and its parameters.
 */
public class ValidatedCounterMetric extends SimpleCounterMetric {
    public final MetricSource mSource;
    public final MetricPriority mPriority;

    /**
     * A count of one at normal priority.
     */
    public ValidatedCounterMetric(final String name, final ImmutableList<String> typeList, final MetricSource source) {
        // Used by the templates' format methods; the three-argument
        // EnumeratedCounterMetricTemplate.format replaces the count through the other constructor.
        this(name, typeList, 1L, source, MetricPriority.NORMAL);
    }

    public ValidatedCounterMetric(final String name, final ImmutableList<String> typeList, final long incrementValue,
            final MetricSource source, final MetricPriority priority) {
        super(name, typeList, incrementValue);
        mSource = Preconditions.checkNotNull(source, "source");
        // Checked after super runs; a null source or priority throws NullPointerException.
        mPriority = Preconditions.checkNotNull(priority, "priority");
    }

    @Override
    public String toString() {
        // Locale.US keeps the text the same whatever the device locale; the priority is left out.
        return String.format(Locale.US, "Metric[name=%s, type=%s, val=%s, source=%s]", mCounterMetricName, mTypeList,
                mIncrementValue, mSource);
    }
}
