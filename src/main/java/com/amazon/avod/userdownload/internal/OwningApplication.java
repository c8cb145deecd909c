/*
 * Lists the applications that can own a download, each with a fixed display name that
 * toReportableString returns when the value is used as a metric parameter.
 */
package com.amazon.avod.userdownload.internal;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

/**
 * Application that owns a download.
 */
public enum OwningApplication implements MetricParameter
{
    AMAZON_VIDEO("AmazonVideo"),
    READY_NOW("ReadyNow"),
    FREETIME("Freetime"),
    PRIME_VIDEO_VR("PrimeVideoVR"),
    SDK_EXAMPLE("SdkExample"),
    FIREBAT("Firebat"),
    UNKNOWN("Unknown");

    public final String mName;

    OwningApplication(final String name)
    {
        this.mName = Preconditions.checkNotNull(name, "name");
    }

    @Override
    public String toReportableString()
    {
        // Returns the name given to the constant, such as Unknown for UNKNOWN.
        return this.mName;
    }
}
