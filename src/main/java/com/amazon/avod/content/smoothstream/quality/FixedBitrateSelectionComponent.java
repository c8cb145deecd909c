/*
 * Ignores the incoming selection and returns the configured default quality level for the stored
 * session context and the given stream. initialize stores the context that selectQuality later
 * uses.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;

import javax.annotation.Nonnull;

/**
 * Selects the default quality level from the quality configuration for the session and stream.
 */
public class FixedBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    public final DefaultQualityConfiguration mQualityConfig;
    public ContentSessionContext mContext;

    public FixedBitrateSelectionComponent(@Nonnull DefaultQualityConfiguration qualityConfig) {
        mQualityConfig = qualityConfig;
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext context) {
        mContext = context;
    }

    @Override
    public QualityLevel selectQuality(@Nonnull StreamingBitrateSelectionState state, @Nonnull final QualityLevel selectedQuality) {
        // selectedQuality is never read, so the result depends only on the stored context and the
        // stream; before initialize the context passed is null.
        return mQualityConfig.getDefaultQualityLevel(mContext, state.mStream);
    }
}
