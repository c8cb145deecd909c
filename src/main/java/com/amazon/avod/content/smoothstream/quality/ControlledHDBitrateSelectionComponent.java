/*
 * Holds video at the lowest-bitrate HD level until enough content is buffered. initialize scans
 * the manifest's video levels for the HD level with the smallest bitrate, and selectQuality swaps
 * in that level for any higher-bitrate selection while the buffer is below the configured
 * threshold. When no HD level exists, every selection passes through.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Responsible for capping the maximum video bitrate at the lowest HD quality
 * until enough content is buffered.
 */
public class ControlledHDBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    /**
     * Buffer threshold in nanoseconds, read once at construction.
     */
    public final long mBufferedTimeRequiredToGoAboveLowestHDInNanoseconds;

    /**
     * Null until initialize finds an HD level, and stays null if the manifest has none.
     */
    @Nullable
    public VideoQualityLevel mLowestQualityLevelHD;

    public ControlledHDBitrateSelectionComponent(@Nonnull SmoothStreamingHeuristicConfig heuristicConfig) {
        mBufferedTimeRequiredToGoAboveLowestHDInNanoseconds =
                heuristicConfig.mBufferedTimeRequiredToGoAboveLowestHD.getValue().mTimeNanoSeconds;

    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext context) {
        // Always uses the manifest's video stream, whatever stream is later passed to
        // selectQuality.
        StreamIndex videoStream = context.mManifest.getVideoStream();
        QualityLevel[] orderedHDVideoQualityLevels = videoStream.getSortedQualityLevels(
                context.mState.getConsumptionHead(videoStream.getIndex()));
        for (QualityLevel qualityLevel : orderedHDVideoQualityLevels) {
            VideoQualityLevel videoQualityLevel = (VideoQualityLevel) qualityLevel;
            // Picks the minimum bitrate explicitly instead of trusting sort order; on equal
            // bitrates the first level seen is kept.
            if (videoQualityLevel.isHD() && (mLowestQualityLevelHD == null ||
                    mLowestQualityLevelHD.getBitrate() > videoQualityLevel.getBitrate())) {
                mLowestQualityLevelHD = videoQualityLevel;
            }
        }
    }

    @Override
    public QualityLevel selectQuality(@Nonnull StreamingBitrateSelectionState state, @Nonnull final QualityLevel selectedQuality) {
        // No stream-type check is made here. Example: threshold 10 s, buffered 4 s, selected
        // 6000k, lowest HD 3000k gives the 3000k level; a selection at or below 3000k, or any
        // selection once 10 s is buffered, is returned unchanged.
        if (mLowestQualityLevelHD != null &&
                state.mBufferedContentInNanoseconds < mBufferedTimeRequiredToGoAboveLowestHDInNanoseconds &&
                selectedQuality.getBitrate() > mLowestQualityLevelHD.getBitrate()) {
            return mLowestQualityLevelHD;
            } else {
            return selectedQuality;
        }
    }
}
