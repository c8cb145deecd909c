package com.amazon.avod.metrics.pmet.util;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Strings;
import com.google.common.base.Preconditions;

/**
 * Convert an int value to a valid reportable string.  Supply a range of acceptable integers and a
 * value to use if an integer is out of range.
 */
public class ReportableInteger implements MetricParameter {
    public final String mValue;

    public ReportableInteger(final int value, final int minimumValueAccepted, final int maximumValueAccepted, final String metricValueForException) {
        // The range is inclusive at both ends. With 0 and 10 as limits, 10 is reported as "10" and
        // 11 as the fallback string. If the minimum exceeds the maximum, the fallback is always
        // used.
        if (minimumValueAccepted <= value && value <= maximumValueAccepted) {
            mValue = String.valueOf(value);
        } else {
            mValue = metricValueForException;
        }

        // An in-range value is never empty, so this fails with IllegalStateException only when an
        // out-of-range value meets a null or empty fallback.
        Preconditions.checkState(!Strings.isNullOrEmpty(mValue),
                "ReportableInteger cannot report a null/empty value");
    }

    @Override
    public String toReportableString() {
        return mValue;
    }
}
