/*
 * Defines one counter metric whose name and values are filled in from parameters when it is
 * reported. The metric is always filed under the NETWORK component.
 */
package com.amazon.avod.http.terminatorurl;

import com.amazon.avod.metrics.pmet.EnumeratedCounterMetricTemplate;
import com.amazon.avod.metrics.pmet.MetricComponent;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.metrics.pmet.util.ReportableInteger;
import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.amazon.avod.metrics.pmet.util.ReportableThrowable;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.google.common.collect.ImmutableList;

/**
 * Counters of the service calls to the Terminator URLs, named by URL id and API level; values by
 * exception.
 */
public enum TerminatorUrlMetrics implements EnumeratedCounterMetricTemplate {
    NETWORK_EXCEPTION("TerminatorUrl:NetworkException:");

    public final MetricNameTemplate mNameTemplate;
    public final MetricValueTemplates mValueTemplates;

    TerminatorUrlMetrics(final String base) {
        // Name parameters follow the base in this order: a string, a separator, then an integer.
        mNameTemplate = new MetricNameTemplate(base,
                ImmutableList.of(ReportableString.class, Separator.class, ReportableInteger.class));
        // Each value is an exception, reported under the "Exception:" prefix.
        mValueTemplates = new MetricValueTemplates("Exception:", ReportableThrowable.class);
    }

    @Override
    public ValidatedCounterMetric format(final ImmutableList<MetricParameter> nameParameters,
            final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        // Builds the counter from the formatted name and the formatted values.
        return new ValidatedCounterMetric(mNameTemplate.format(nameParameters), mValueTemplates.format(valueParameters),
                MetricComponent.NETWORK);
    }
}
