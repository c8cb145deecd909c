/*
 * Reports a title id only when the title is on the allow-list it was given.
 */
package com.amazon.avod.pmet;

import com.amazon.avod.metrics.pmet.MetricParameter;

import java.util.Set;

/**
 * A title id as a metric pivot; titles off the allow-list report as unavailable.
 */
public class TitleIdPivot implements MetricParameter {
    public final String mTitleId;
    public final Set<String> mWhitelist;

    public TitleIdPivot(final String titleId, final Set<String> whitelist) {
        mTitleId = titleId;
        mWhitelist = whitelist;
    }

    @Override
    public String toReportableString() {
        // A null id short-circuits before contains() is called. mWhitelist must be non-null,
        // though, since a non-null id with a null set throws here.
        return mTitleId != null && mWhitelist.contains(mTitleId)
                ? mTitleId : PlaybackPmetMetricReporter.UNAVAILABLE_REPORTABLE_STRING.mValue;
    }
}
