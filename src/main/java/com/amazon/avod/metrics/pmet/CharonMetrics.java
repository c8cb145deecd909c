/*
 * Builds counter metrics named "Charon:Entry:" plus an outcome and a CharonApiName parameter; for
 * example, ENTRY_SUCCESS gives a name starting "Charon:Entry:Success:". format fills that name
 * template, formats the value parameters through the shared templates for client error codes and
 * server metrics, and tags the result with the CHARON component.
 */
package com.amazon.avod.metrics.pmet;

import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.service.charon.CharonApiName;
import com.amazon.avod.service.charon.CharonServerMetric;
import com.amazon.avod.service.charon.EntryStatus;
import com.google.common.collect.ImmutableList;

/**
 * Outcomes of the entries of a download-rights service call, by API; failures also count by
 * their error code.
 */
public enum CharonMetrics implements EnumeratedCounterMetricTemplate {
    ENTRY_SUCCESS("Success"),
    ENTRY_CLIENT_FAILURE("ClientFailure"),
    ENTRY_SERVER_FAILURE("ServerFailure");

    /**
     * Shared by all three constants, so a value template added here applies to every outcome.
     */
    private static final MetricValueTemplates VALUE_TEMPLATES = MetricValueTemplates.defaultBuilder()
            .add(new MetricNameTemplate("ClientError:", ImmutableList.of(EntryStatus.ClientErrorCode.class)))
            .add(new MetricNameTemplate("ServerError:", ImmutableList.of(CharonServerMetric.class)))
            .build();

    public final MetricNameTemplate mNameTemplate;

    CharonMetrics(final String outcome) {
        // The name ends with a colon so the API name parameter follows it directly.
        mNameTemplate = new MetricNameTemplate("Charon:Entry:" + outcome + ":", ImmutableList.of(CharonApiName.class));
    }

    @Override
    public ValidatedCounterMetric format(final ImmutableList<MetricParameter> nameParameters,
            final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        return new ValidatedCounterMetric(mNameTemplate.format(nameParameters), VALUE_TEMPLATES.format(valueParameters),
                MetricComponent.CHARON);
    }
}
