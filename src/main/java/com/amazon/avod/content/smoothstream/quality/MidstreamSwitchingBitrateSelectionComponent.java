/*
 * Keeps each video quality suggestion within the bitrate and resolution ranges from the session
 * configuration. initialize builds a clamper from the manifest through the factory, and
 * selectQuality hands every suggestion to it, so initialize must run first or mClamper is null.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.google.common.base.Preconditions;

/**
 * {@link StreamingBitrateSelectionComponent} for limiting the top and bottom maximum bitrate of the video stream that is being played.
 */
public class MidstreamSwitchingBitrateSelectionComponent implements StreamingBitrateSelectionComponent {

    public final QualityLevelClamperFactory mClamperFactory;
    public QualityLevelClamper mClamper;

    public MidstreamSwitchingBitrateSelectionComponent(final QualityLevelClamperFactory clamperFactory) {
        this.mClamperFactory = clamperFactory;
    }

    @Override
    public void initialize(final ContentSessionContext context) {
        mClamper = mClamperFactory.newServerConfigurableQualityLevelClamper(context.mManifest);
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState selectionState, final QualityLevel defaultQualityLevel) {
        // A non-video stream throws IllegalArgumentException here, before the cast below.
        Preconditions.checkArgument(selectionState.mStream.isVideo(), "Only video streams are supported for now.");

        // The default level must be a VideoQualityLevel; any other type throws ClassCastException.
        final VideoQualityLevel qualityLevel = (VideoQualityLevel) defaultQualityLevel;
        return mClamper.clampQualityLevel(qualityLevel);
    }

}
