/*
 * Pairs a renderer scheme name with its availability status and reports the two as one
 * colon-joined string.
 */
package com.amazon.avod.pmet;

import com.amazon.avod.media.playback.support.AvailabilityStatus;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

/**
 * Value of the renderer scheme availability metric: the scheme's short name and its status, as
 * "OMXILRendererScheme:AVAILABLE".
 */
public class RendererSchemeAvailabilityPivot implements MetricParameter {
    public final String mRendererScheme;
    public final AvailabilityStatus mAvailabilityStatus;

    public RendererSchemeAvailabilityPivot(final String rendererScheme, final AvailabilityStatus availabilityStatus) {
        // Both fields are required: a null fails here with a NullPointerException rather than
        // being printed as null later.
        mRendererScheme = Preconditions.checkNotNull(rendererScheme, "rendererScheme");
        mAvailabilityStatus = Preconditions.checkNotNull(availabilityStatus, "availabilityStatus");
    }

    @Override
    public String toReportableString() {
        // The status is appended through its toString(), so that method decides the text after the
        // colon.
        return mRendererScheme + ":" + mAvailabilityStatus;
    }
}
