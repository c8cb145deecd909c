// Stand-in for the Fire OS system metrics service client (com.amazon.firemetrics); not on a plain JVM.
package com.amazon.firemetrics;

import android.content.Context;

/** Hands out the process's {@link MetricReporter}. */
public final class MetricReporterProvider {
    private static final MetricReporter REPORTER = new MetricReporter();

    private MetricReporterProvider() {
    }

    public static MetricReporter getMetricReporter(Context context) {
        return REPORTER;
    }
}
