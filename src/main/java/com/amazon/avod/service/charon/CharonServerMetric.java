/*
 * Adapts a NamedEnum, such as a server error code, into a metric parameter whose reported string
 * is that enum's value.
 */
package com.amazon.avod.service.charon;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class CharonServerMetric implements MetricParameter {

    public final NamedEnum mMetric; 

    public CharonServerMetric(@Nonnull final NamedEnum metric) {
        mMetric = Preconditions.checkNotNull(metric, "metric");
    }

    @Override
    public String toReportableString() {
        // Reports the value from NamedEnum.getValue() exactly as it is.
        return mMetric.getValue();
    }

}
