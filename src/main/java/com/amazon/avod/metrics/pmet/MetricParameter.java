package com.amazon.avod.metrics.pmet;

/**
 * Parameters to metrics
 */
public interface MetricParameter {
    /**
     * @return the name to be used for reporting.
     */
    String toReportableString();
}
