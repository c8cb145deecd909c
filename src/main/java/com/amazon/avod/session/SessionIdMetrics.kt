package com.amazon.avod.session

import com.amazon.avod.metrics.pmet.EnumeratedCounterMetricTemplate
import com.amazon.avod.metrics.pmet.MetricParameter
import com.amazon.avod.metrics.pmet.MetricSource
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric
import com.amazon.avod.perf.MetricPriority
import com.google.common.collect.ImmutableList

/**
 * PMET Metrics for tracking the usage of Session ID values.
 */
/*
 * Metrics with this delimiter (':') will generate counter metrics, one for each value
 * with this prefix in the name:
 *   <PREFIX>:<POSSIBLE_VALUE>
 */
enum class SessionIdMetrics(@JvmField val mNameTemplate: MetricNameTemplate) :
        EnumeratedCounterMetricTemplate {

        /**
         * Each prefix takes one RetrieverType value, giving names such as
         * "SessionId:IdChanged:DCM"; changing a prefix or its parameter class changes the reported
         * names.
         */
        SESSION_ID_CHANGED(MetricNameTemplate("SessionId:IdChanged:", ImmutableList.of(SessionIdMetrics.RetrieverType::class.java))),
        SESSION_ID_NOT_CHANGED(MetricNameTemplate("SessionId:IdNotChanged:", ImmutableList.of(SessionIdMetrics.RetrieverType::class.java))),
        SESSION_ID_DIFFERENT_WEBVIEW(MetricNameTemplate("SessionId:IdDifferentWebView:", ImmutableList.of(SessionIdMetrics.RetrieverType::class.java))),
        SESSION_ID_NOT_DIFFERENT_WEBVIEW(MetricNameTemplate("SessionId:IdNotDifferentWebView:", ImmutableList.of(SessionIdMetrics.RetrieverType::class.java))),
        SESSION_ID_RETRIEVAL_STARTED(MetricNameTemplate("SessionId:RetrievalStarted:",ImmutableList.of<Class<out MetricParameter>>(RetrieverType::class.java))),
        SESSION_ID_RETRIEVAL_SUCCESS(MetricNameTemplate("SessionId:RetrievalSuccess:",ImmutableList.of<Class<out MetricParameter>>(RetrieverType::class.java))),
        SESSION_ID_RETRIEVAL_FAILURE(MetricNameTemplate("SessionId:RetrievalFailure:",ImmutableList.of<Class<out MetricParameter>>(RetrieverType::class.java)));

    /**
     * Enum types for RetrieverType : used in MetricParam template and derived usage
     * Each of these derives from MetricParameter : mainly for metrics enum usage
     */
    enum class RetrieverType : MetricParameter {

        THIRD_PARTY,
        DCM,
        QA_HOOKS,
        NO_OP;

        /**
         * The constant's name is the reported value, so renaming a constant changes every metric
         * name built from it.
         */
        override fun toReportableString(): String {
            return name
        }
    }

    override fun format(nameParameters: ImmutableList<MetricParameter>,
                        valueParameters: ImmutableList<ImmutableList<MetricParameter>>): ValidatedCounterMetric {
        // Every call yields a counter with a count of 1 at normal priority, so each report adds
        // one to the named metric.
        return ValidatedCounterMetric(mNameTemplate.format(nameParameters),
                EnumeratedCounterMetricTemplate.COUNTER_ONLY,
                1L,
                object : MetricSource {},
                MetricPriority.NORMAL)
    }
}
