package com.amazon.avod.content.image;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;

import java.util.Set;

/*
 * Encompasses image track-related properties that are NOT specific to a quality level
 */
public interface ImageStreamIndexInterface extends StreamIndex {
    // Return all unique period identifiers, to be used to grab QualityLevels for a specific
    // period.
    Set<String> getAllPeriodIds();

    /**
     *
     * @return aspect ratio of the trickplay tiles
     */
    @Override
    double getDisplayAspectRatio();

    String getImageUrl(String periodId, QualityLevel qualityLevel, int ordinal, String timestamp);

    @Override
    int getIndex();

    /**
     * Gets the numerical period count for the stream index.
     *
     * @return Period count in index
     */
    int getNumPeriods();

    // Id of the period that holds the given time.
    String getPeriodIdWithTimestampNanos(long timestampNanos);

    @Override
    float getMaxFrameRate();

    @Override
    int getMaxHeight();

    @Override
    int getMaxWidth();

    @Override
    int getNumChunks();

    /**
     * Quality levels are fetched per period, using ids from getAllPeriodIds.
     */
    ImageQualityLevelInterface[] getSortedImageQualityLevels(String periodId);
}
