/*
 * Clamps video quality levels to what the device supports by delegating to a server-configurable
 * clamper built from the manifest. initialize must run before selectQuality, since the clamper is
 * null until then.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Determines the optimal quality level based on what the device is capable of.
 */
public class DeviceCapabilityBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    public final QualityLevelClamperFactory mClamperFactory;
    public QualityLevelClamper mClamper;

    public DeviceCapabilityBitrateSelectionComponent(@Nonnull QualityLevelClamperFactory clamperFactory) {
        mClamperFactory = clamperFactory;
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext context) {
        // Each initialize call builds a new clamper, replacing any earlier one.
        mClamper = mClamperFactory.newServerConfigurableQualityLevelClamper(context.mManifest);
    }

    @Override
    public QualityLevel selectQuality(@Nonnull StreamingBitrateSelectionState state, @Nonnull final QualityLevel qualityLevel) {
        // A non-video stream throws IllegalArgumentException instead of passing through, so this
        // component must only see video streams.
        Preconditions.checkArgument(state.mStream.isVideo(), "Only video streams are supported for now.");
        return mClamper.clampQualityLevel((VideoQualityLevel)qualityLevel);
    }
}
