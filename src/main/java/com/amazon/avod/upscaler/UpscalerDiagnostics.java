/*
 * Mutable holder pairing an upscaler's statistics with its status. The status starts as
 * DISABLED_BY_CONFIG, and the statistics start as null until set.
 */
package com.amazon.avod.upscaler;

import com.google.common.base.Preconditions;

/**
 * A class holding representative information about the components used for upscaling
 */
public class UpscalerDiagnostics {
    private UpscalerStatistics mUpscalerStatistics;
    private UpscalerStatus mUpscalerStatus = UpscalerStatus.DISABLED_BY_CONFIG;

    public UpscalerStatistics getUpscalerStatistics() {
        return mUpscalerStatistics;
    }

    public UpscalerStatus getUpscalerStatus() {
        return mUpscalerStatus;
    }

    public void setUpscalerStatistics(final UpscalerStatistics upscalerStatistics) {
        // Accepts null, unlike setUpscalerStatus, so the getter may return null even after a set.
        mUpscalerStatistics = upscalerStatistics;
    }

    public void setUpscalerStatus(final UpscalerStatus upscalerStatus) {
        Preconditions.checkNotNull(upscalerStatus, "upscalerStatus");
        mUpscalerStatus = upscalerStatus;
    }
}
