/*
 * Lets a metric declaration turn its name and value parameters into a reportable counter.
 * Implementors supply the two-list format, and the three-argument form reuses it to set a
 * different count.
 */
package com.amazon.avod.metrics.pmet;

import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.google.common.collect.ImmutableList;

/**
 * A counter metric declared as an enum constant, formatted into a concrete
 * {@link ValidatedCounterMetric} from its name and value parameters.
 */
public interface EnumeratedCounterMetricTemplate {
    /**
     * The type list of a metric that reports only a count.
     */
    ImmutableList<String> COUNTER_ONLY = ImmutableList.of("Counter");

    /**
     * Builds the counter from the name parameters and one list of value parameters for each type
     * to report under. The count and priority are left to the implementor.
     */
    ValidatedCounterMetric format(ImmutableList<MetricParameter> nameParameters,
            ImmutableList<ImmutableList<MetricParameter>> valueParameters);

    /**
     * As {@link #format(ImmutableList, ImmutableList)}, counting {@code incrementValue}.
     */
    default ValidatedCounterMetric format(final ImmutableList<MetricParameter> nameParameters,
            final ImmutableList<ImmutableList<MetricParameter>> valueParameters, final long incrementValue) {
        // The metric built here is only read: its name, types, source and priority are copied into
        // a new one whose count is incrementValue, e.g. 5 where the implementor gave 1.
        final ValidatedCounterMetric metric = format(nameParameters, valueParameters);
        return new ValidatedCounterMetric(metric.mCounterMetricName, metric.mTypeList, incrementValue, metric.mSource,
                metric.mPriority);
    }
}
