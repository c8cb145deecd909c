/*
 * Content type pivot values; toReportableString returns name(), so UNKNOWN is reported as
 * "UNKNOWN".
 */
package com.amazon.avod.pmet;

import com.amazon.avod.metrics.pmet.MetricParameter;

public enum ContentTypePivot implements MetricParameter {
    VOD,
    LIVE,
    RECAP,
    UNKNOWN;

    @Override // com.amazon.avod.metrics.pmet.MetricParameter
    public String toReportableString() {
        return name();
    }
}
