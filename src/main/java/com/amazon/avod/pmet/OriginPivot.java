/*
 * Wraps an origin string as a metric parameter. A null origin is accepted at construction and is
 * replaced by the unavailable placeholder only when the value is reported.
 */
package com.amazon.avod.pmet;

import com.amazon.avod.metrics.pmet.MetricParameter;

public class OriginPivot implements MetricParameter {
    public final String mOrigin;

    public OriginPivot(String origin) {
        this.mOrigin = origin;
    }

    @Override // com.amazon.avod.metrics.pmet.MetricParameter
    public String toReportableString() {
        String origin = this.mOrigin;
        return origin != null ? origin : PlaybackPmetMetricReporter.UNAVAILABLE_REPORTABLE_STRING.mValue;
    }
}
