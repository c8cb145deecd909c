/*
 * Names the separator strings a metric parameter can report. toReportableString returns the stored
 * string unchanged, which for NO_SEPARATOR is empty.
 */
package com.amazon.avod.metrics.pmet.util;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

public enum Separator implements MetricParameter {
    DASH("-"),
    COLON(":"),
    NO_SEPARATOR("");

    public final String mValue;
    private Separator(final String value) {
        Preconditions.checkNotNull(value, "value");
        mValue = value;
    }

    @Override
    public String toReportableString() {
        return mValue;
    }
}
