package com.amazon.avod.metrics.pmet.util;

import com.amazon.avod.metrics.pmet.MetricParameter;

/**
 * The outcome of an action (if any).
 */
public enum Result implements MetricParameter {
    Success,
    Failure,
    UpToDate,
    Unknown,
    Cancelled;

    /**
     * Reports name(), so renaming a constant changes the emitted metric value.
     */
    @Override
    public String toReportableString() {
        return name();
    }
}
