package com.amazon.avod.metrics.pmet.util;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Set;

/**
 * A metric parameter that reports its value only if that value is in a whitelist, and a default value otherwise.
 */
public class ReportableString implements MetricParameter {

    public final String mValue;

    /**
     * @param value The value to report
     * @param whitelist List of acceptable strings for {@code value}.
     * @param defaultValue If {@code value} is not in {@code whitelist}, this value is used.
     */
    public ReportableString(final String value, final Set<String> whitelist, final String defaultValue) {
        Preconditions.checkNotNull(whitelist, "whitelist");
        // Any value outside the whitelist is replaced by defaultValue, so a caller's raw string is
        // only reported if it is listed.
        mValue = whitelist.contains(value) ? value : defaultValue;
        // The check runs on the chosen value, so a null or empty default fails here, and so does
        // an empty string that is whitelisted.
        Preconditions.checkState(!Strings.isNullOrEmpty(mValue), "ReportableString cannot report a null/empty value");
    }

    @Override
    public String toReportableString() {
        return mValue;
    }
}
