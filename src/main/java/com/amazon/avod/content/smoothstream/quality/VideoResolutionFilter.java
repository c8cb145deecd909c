package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.VideoResolution;

import java.util.LinkedList;

/**
 * Lists the video resolutions of the quality levels of a stream index that the clamper
 * accepts.
 */
public class VideoResolutionFilter {
    public final QualityLevelClamper mClamper;
    public final StreamIndex mStreamIndex;

    public VideoResolutionFilter(final QualityLevelClamper clamper, final StreamIndex streamIndex) {
        mClamper = clamper;
        mStreamIndex = streamIndex;
    }

    /**
     * Returns the resolutions of the valid sorted quality levels, skipping a resolution that
     * equals the one added just before it.
     */
    public VideoResolution[] getResolutions(final int maxSafeQualityLevelBitrate) {
        // All video quality levels
        final QualityLevel[] videoQualityLevels = mStreamIndex.getSortedQualityLevels(maxSafeQualityLevelBitrate);

        // Select distinct video resolutions
        final LinkedList<VideoResolution> candidateResolutions = new LinkedList<>();

        // Every level returned here must be a VideoQualityLevel, or the cast below throws
        // ClassCastException.
        for (QualityLevel qualityLevel : videoQualityLevels) {
            // only include resolutions for quality tiers that are NOT clamped
            final VideoQualityLevel videoQualityLevel = (VideoQualityLevel)qualityLevel;
            // Clamped levels are dropped before the duplicate check, so they never block a later
            // equal resolution.
            if (!mClamper.isValidQualityLevel(videoQualityLevel)) {
                continue;
            }

            // Skip a resolution that equals the last one added
            if (candidateResolutions.isEmpty()
                    || candidateResolutions.getLast().getWidth() != videoQualityLevel.getMaxWidth()
                    || candidateResolutions.getLast().getHeight() != videoQualityLevel.getMaxHeight()) {

                // Only the last added resolution is compared, so equal sizes that are not adjacent
                // are kept twice: 1280x720, 1920x1080, 1280x720 yields three entries.
                candidateResolutions.addLast(new VideoResolution(videoQualityLevel.getMaxWidth(),
                                                                 videoQualityLevel.getMaxHeight(),
                                                                 -1.0));
            }
        }

        // Gives an empty array when no level passes the clamper.
        return candidateResolutions.toArray(new VideoResolution[candidateResolutions.size()]);
    }
}
