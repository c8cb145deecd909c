/*
 * Collects name and value parameters for a counter metric template, then formats the metric and
 * reports it through the profiler. Calls chain on one builder. Each report builds both lists from
 * everything added so far, so a later report repeats earlier additions.
 */
package com.amazon.avod.metrics.pmet;

import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.perf.Profiler;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

public class ValidatedCounterMetricBuilder {
    /**
     * Public and mutable, defaulting to one. Report passes it as the counter increment in place of
     * whatever increment the formatted metric carried.
     */
    public long mIncrementValue = 1;
    public final EnumeratedCounterMetricTemplate mTemplate;
    public final ImmutableList.Builder<MetricParameter> mNameParameters;
    public final ImmutableList.Builder<ImmutableList<MetricParameter>> mValueParameters;

    public ValidatedCounterMetricBuilder(final EnumeratedCounterMetricTemplate template, final boolean useEmptyValueList) {
        Preconditions.checkNotNull(template, "template");
        mTemplate = template;
        mNameParameters = ImmutableList.builder();
        mValueParameters = ImmutableList.builder();
        // Added before any other value, so the empty list always comes first: with values a and b
        // added later, the value list is [[], [a], [b]].
        if (useEmptyValueList) {
            addListValueParameter(ImmutableList.of());
        }
    }

    public ValidatedCounterMetricBuilder addListValueParameter(final ImmutableList<MetricParameter> parameters) {
        mValueParameters.add(parameters);
        return this;
    }

    public ValidatedCounterMetricBuilder addNameParameter(final MetricParameter nameParameters) {
        mNameParameters.add(Preconditions.checkNotNull(nameParameters, "nameParameter"));
        return this;
    }

    public ValidatedCounterMetricBuilder addNameParameters(final Collection<MetricParameter> nameParameters) {
        mNameParameters.addAll(Preconditions.checkNotNull(nameParameters, "nameParameters"));
        return this;
    }

    /**
     * Each value becomes its own one-element list. Guava's ImmutableList.of rejects null, so a
     * null parameter throws here.
     */
    public ValidatedCounterMetricBuilder addValueParameter(final MetricParameter valueParameter) {
        addListValueParameter(ImmutableList.of(valueParameter));
        return this;
    }

    public ValidatedCounterMetricBuilder addValueParameters(final Collection<MetricParameter> valueParameters) {
        for (final MetricParameter valueParameter : valueParameters) {
            addValueParameter(valueParameter);
        }
        return this;
    }

    public void report() {
        final ValidatedCounterMetric metric = mTemplate.format(mNameParameters.build(), mValueParameters.build());
        // Report a copy of the formatted metric that carries this builder's increment value
        Profiler.reportCounterFromValidatedCounterMetric(new ValidatedCounterMetric(metric.mCounterMetricName,
                metric.mTypeList, mIncrementValue, metric.mSource, metric.mPriority));
    }
}
