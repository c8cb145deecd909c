/*
 * Live lookback modes as metric parameters; the reported string is the constant name, such as
 * RESTRICTED_ROLLING.
 */
package com.amazon.avod.pmet;

import com.amazon.avod.metrics.pmet.MetricParameter;

public enum LiveLookbackMetrics implements MetricParameter {
    UNRESTRICTED,
    RESTRICTED_ROLLING,
    RESTRICTED_FIXED,
    DISABLED;

    @Override // com.amazon.avod.metrics.pmet.MetricParameter
    public String toReportableString() {
        return name();
    }
}
