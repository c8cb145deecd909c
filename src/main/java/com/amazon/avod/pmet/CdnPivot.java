/*
 * Wraps a CDN string as a metric parameter; when the string is null, the reported value is the
 * mValue of PlaybackPmetMetricReporter.UNAVAILABLE_REPORTABLE_STRING.
 */
package com.amazon.avod.pmet;

import com.amazon.avod.metrics.pmet.MetricParameter;

public class CdnPivot implements MetricParameter {
    public final String mCdn;

    public CdnPivot(String cdn) {
        this.mCdn = cdn;
    }

    @Override // com.amazon.avod.metrics.pmet.MetricParameter
    public String toReportableString() {
        String cdn = this.mCdn;
        return cdn != null ? cdn : PlaybackPmetMetricReporter.UNAVAILABLE_REPORTABLE_STRING.mValue;
    }
}
