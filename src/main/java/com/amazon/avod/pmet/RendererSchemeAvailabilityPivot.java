package com.amazon.avod.pmet;

import com.amazon.avod.media.playback.support.AvailabilityStatus;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

/**
 * Pivot of the renderer scheme availability metric: the scheme's short name with its availability
 * code, e.g. "MediaCodecMediaDrmRendererScheme:AVAILABLE".
 */
public class RendererSchemeAvailabilityPivot implements MetricParameter {
    public final String mRendererSchemeName;
    public final AvailabilityStatus mAvailabilityStatus;

    public RendererSchemeAvailabilityPivot(final String rendererSchemeName, final AvailabilityStatus availabilityStatus) {
        mRendererSchemeName = Preconditions.checkNotNull(rendererSchemeName, "rendererSchemeName");
        mAvailabilityStatus = Preconditions.checkNotNull(availabilityStatus, "availabilityStatus");
    }

    @Override
    public String toReportableString() {
        return mRendererSchemeName + ":" + mAvailabilityStatus.getAvailabilityCode();
    }
}
