/*
 * Turns a throwable into a metric string once, at construction, through ErrorCodeUtils. Every
 * later toReportableString call returns that stored string.
 */
package com.amazon.avod.metrics.pmet.util;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.util.ErrorCodeUtils;

/**
 * Reports a throwable as a reportable metric string.
 */
public class ReportableThrowable implements MetricParameter {
    public final String mReportableString;

    public ReportableThrowable(final Throwable throwable) {
        mReportableString = ErrorCodeUtils.extractReportableMetric(throwable);
    }

    @Override
    public String toReportableString() {
        return mReportableString;
    }
}
