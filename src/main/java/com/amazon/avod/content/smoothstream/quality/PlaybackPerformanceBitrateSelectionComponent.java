/*
 * Limits video quality to the level that playback performance can sustain, as stored in the
 * session state. The saved context is read on every call, so a change in the state's sustainable
 * level takes effect at the next selection.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.base.Preconditions;

import java.util.Objects;

import javax.annotation.Nonnull;

public class PlaybackPerformanceBitrateSelectionComponent implements StreamingBitrateSelectionComponent {

    public ContentSessionContext mContext;

    @Override
    public void initialize(final ContentSessionContext contentSessionContext) {
        mContext = Objects.requireNonNull(contentSessionContext);
    }

    @Override
    public QualityLevel selectQuality(@Nonnull final StreamingBitrateSelectionState bitrateSelectionState, final QualityLevel defaultQualityLevel) {
        Objects.requireNonNull(mContext);
        Objects.requireNonNull(bitrateSelectionState);
        final StreamIndex stream = Objects.requireNonNull(bitrateSelectionState.mStream);
        Preconditions.checkArgument(stream.isVideo());

        final ContentSessionState state = mContext.mState;
        final QualityLevel maxQualityLevelSustainedByPerformance = state == null ? null
                                                                                 : state.mSustainableQualityLevel;

        // Returns the lower of the two by bitrate. For example, a 3M default with a 2M sustainable
        // level yields the 2M level, and at equal bitrates the sustainable level is returned. A
        // null default returns the sustainable level, which may itself be null.
        if (defaultQualityLevel != null
                && (maxQualityLevelSustainedByPerformance == null
                    || defaultQualityLevel.getBitrate() < maxQualityLevelSustainedByPerformance.getBitrate())) {
            return defaultQualityLevel;
        }

        return maxQualityLevelSustainedByPerformance;
    }
}
