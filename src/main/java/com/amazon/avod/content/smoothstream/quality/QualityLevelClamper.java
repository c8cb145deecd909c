package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.google.common.collect.Range;

/**
 * Holds and applies upper and lower bounds of QualityLevels in terms of resolution, height/width, and bitrate. This clamps quality levels, similar to the resultant behavior
 * of Math.min() and Math.max() respectively.
 */
public class QualityLevelClamper {

    public final Range<Integer> mBitrateRange;
    public final Range<Integer> mHorizontalResolutionRange;
    public final Range<Integer> mVerticalResolutionRange;

    public final VideoQualityLevel mUpperVideoQuality;
    public final VideoQualityLevel mLowerVideoQuality;

    public QualityLevelClamper(final Manifest manifest, final Range<Integer> bitrateRange,
                        final Range<Integer> horizontalResolutionRange,
                        final Range<Integer> verticalResolutionRange) {
        this.mBitrateRange = bitrateRange;
        this.mHorizontalResolutionRange = horizontalResolutionRange;
        this.mVerticalResolutionRange = verticalResolutionRange;

        final StreamIndex videoStream = manifest.getVideoStream();
        // Levels at consumption index 0, sorted ascending by bitrate. If there are none, both
        // bounds stay null.
        QualityLevel[] sortedQualityLevels = videoStream.getSortedQualityLevels(0);

        VideoQualityLevel upperVideoQuality = null;
        // Scanning from the top finds the highest level inside all three ranges.
        for (int i = sortedQualityLevels.length - 1; i >=0; i--) {
            upperVideoQuality = (VideoQualityLevel)sortedQualityLevels[i];

            if (mBitrateRange.contains(upperVideoQuality.getBitrate())
                    && mVerticalResolutionRange.contains(upperVideoQuality.getMaxHeight())
                    && mHorizontalResolutionRange.contains(upperVideoQuality.getMaxWidth())) {
                break;
            }
        }

        VideoQualityLevel lowerVideoQuality = null;
        // Scanning from the bottom finds the lowest level inside all three ranges.
        for (int i = 0; i < sortedQualityLevels.length; i++) {
            lowerVideoQuality = (VideoQualityLevel)sortedQualityLevels[i];

            if (mBitrateRange.contains(lowerVideoQuality.getBitrate())
                    && mVerticalResolutionRange.contains(lowerVideoQuality.getMaxHeight())
                    && mHorizontalResolutionRange.contains(lowerVideoQuality.getMaxWidth())) {
                break;
            }
        }

        mUpperVideoQuality = upperVideoQuality;
        mLowerVideoQuality = lowerVideoQuality;
    }

    /**
     * Restrict/clamps a quality level based upon the server configured ranges for how to restrict a bitrate.
     *
     * @param qualityLevel Quality level to validate
     * @return Valid representation of the {@code qualityLevel} given the server set ranges.
     */
    public VideoQualityLevel clampQualityLevel(final VideoQualityLevel qualityLevel) {
        // upperEndpoint and lowerEndpoint require both ends of each range to be bounded; Guava
        // throws IllegalStateException otherwise. Upper bounds are checked first, so a level above
        // one upper bound and below another lower bound maps to the upper level.
        if (qualityLevel.getMaxHeight() > mVerticalResolutionRange.upperEndpoint()
                || qualityLevel.getMaxWidth() > mHorizontalResolutionRange.upperEndpoint()
                || qualityLevel.getBitrate() > mBitrateRange.upperEndpoint()) {
            return mUpperVideoQuality;
        }

        if (qualityLevel.getMaxHeight() < mVerticalResolutionRange.lowerEndpoint()
                || qualityLevel.getMaxWidth() < mHorizontalResolutionRange.lowerEndpoint()
                || qualityLevel.getBitrate() < mBitrateRange.lowerEndpoint()) {
            return mLowerVideoQuality;
        }

        return qualityLevel;
    }


    /**
     * Check if the provided quality level is valid compared to the allowed ranges of the content being played.
     * This method is a checked version of {@link #clampQualityLevel(VideoQualityLevel)}.
     *
     * @param qualityLevel Quality level to validate
     * @return Valid or not based on the range that will be selected.
     */
    public boolean isValidQualityLevel(final VideoQualityLevel qualityLevel) {

        return   mVerticalResolutionRange.contains(qualityLevel.getMaxHeight())
                && mHorizontalResolutionRange.contains(qualityLevel.getMaxWidth())
                && mBitrateRange.contains(qualityLevel.getBitrate())
                && mVerticalResolutionRange.contains(qualityLevel.getMaxHeight())
                && mHorizontalResolutionRange.contains(qualityLevel.getMaxWidth())
                && mBitrateRange.contains(qualityLevel.getBitrate());
    }
}
