/*
 * Forwards counter metrics to Profiler.reportCounterWithParameters; the shorter overloads fill in
 * default name or value parameters before delegating.
 */
package com.amazon.avod.sonarclientsdk.platform.metrics

import com.amazon.avod.metrics.pmet.MetricParameter
import com.amazon.avod.metrics.pmet.util.Separator
import com.amazon.avod.perf.Profiler
import com.google.common.collect.ImmutableList

class SonarMetricReporter {

    companion object {

        /**
         * Shared instance used by callers such as CPUInfo; the class holds no state.
         */
        val instance = SonarMetricReporter()
    }

    fun reportCounter(metricEvent: MetricComponents, nameParameter: MetricParameter) {

        // Puts a colon separator before the name and passes one empty value-parameter list, while
        // the list overload below passes none.
        reportCounter(metricEvent, ImmutableList.of(
            Separator.COLON, nameParameter
        ), ImmutableList.of(ImmutableList.of()))
    }

    fun reportCounter(
        metricEvent: MetricComponents,
        nameParameters: ImmutableList<MetricParameter>,
        valueParameters: ImmutableList<ImmutableList<MetricParameter>>
    ) {

        Profiler.reportCounterWithParameters(metricEvent, nameParameters, valueParameters)
    }

    fun reportCounter(metricEvent: MetricComponents, nameParameters: ImmutableList<MetricParameter>) {

        Profiler.reportCounterWithParameters(metricEvent, nameParameters, ImmutableList.of())
    }
}
