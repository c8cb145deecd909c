// Stand-in for the Fire OS system metrics service client (com.amazon.firemetrics); not on a plain JVM.
package com.amazon.firemetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Takes metrics for the system metrics service; this stand-in keeps them in memory. */
public class MetricReporter {
    private final List<StatusMetric> mRecorded = Collections.synchronizedList(new ArrayList<StatusMetric>());

    public void record(StatusMetric metric) throws MetricsValidationException {
        if (metric.getProgram() == null || metric.getSource() == null) {
            throw new MetricsValidationException("program and source are required");
        }
        mRecorded.add(metric);
    }

    public List<StatusMetric> getRecorded() {
        return mRecorded;
    }
}
