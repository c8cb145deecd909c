/*
 * Lowers video quality when a fragment download is retried. On a retry, the previous level's
 * bitrate is scaled by the configured downswitch factor. The default suggestion is kept when it is
 * already below that value; otherwise the stream level at or below it is chosen.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

/**
 * {@link StreamingBitrateSelectionComponent} for changing the video bitrate selection to a lower value if we fail to download a fragment.
 */
public class RetryBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    public final SmoothStreamingHeuristicConfig mConfig;

    public RetryBitrateSelectionComponent(final SmoothStreamingHeuristicConfig config) {
        this.mConfig = config;
    }

    @Override
    public void initialize(final ContentSessionContext context) {}

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState bitrateSelectionState, final QualityLevel defaultQualityLevel) {
        // A try count of zero is the first attempt, so the default is returned untouched.
        if (bitrateSelectionState.getTryCount() > 0) {
            Preconditions.checkNotNull(bitrateSelectionState.mPreviousQuality,
                          "The previous quality should not be null on the second try.");

            final float previousBitrate = bitrateSelectionState.mPreviousQuality.getBitrate();
            // For example, with factor 0.5 and a previous level of 3,000,000 bps, this gives
            // 1,500,000, truncated toward zero by the int cast.
            final int previousBitrateDownscaleInt = (int) (mConfig.getStreamingFragmentRetryDownswitchFactor() * previousBitrate);

            // A 1,000,000 bps default is below 1,500,000 and is kept. A 2,000,000 bps default
            // instead leads to the stream's level at or below 1,500,000.
            final QualityLevel qualityLevel = previousBitrateDownscaleInt > defaultQualityLevel.getBitrate()
                    ? defaultQualityLevel
                    : bitrateSelectionState.mStream.getQualityLevelLessThanEqual(bitrateSelectionState.getChunkIndex(), previousBitrateDownscaleInt);

            DLog.logf("Suggesting new bitrate %d => %d due to failed download attempt.", defaultQualityLevel.getBitrate(), qualityLevel.getBitrate());
            return qualityLevel;
        } else {
            return defaultQualityLevel;
        }
    }
}
