/*
 * Lists five media quality levels, each reported to metrics by a fixed label rather than its enum
 * name.
 */
package com.amazon.avod.media;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

public enum MediaQuality implements MetricParameter {
    LOWEST(1, "DataSaver"),
    LOW(2, "Good"),
    MEDIUM(3, "Better"),
    HIGH(4, "Best"),
    HIGHEST(5, "Unrestricted");

    private MediaQuality(final int qualityLevel, final String metricNameArg) {
        Preconditions.checkNotNull(metricNameArg, "metricName");
        mMetricName = metricNameArg;
    }

    @Override
    public String toReportableString() {
        // The label, not the constant name, is reported: LOWEST gives "DataSaver".
        return mMetricName;
    }

    public final String mMetricName;
}
