package com.amazon.avod.content.image;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;

/*
 * Encompasses image track-related properties that are specific to a quality level
 */
public interface ImageQualityLevelInterface extends QualityLevel {
    /**
     *
     * @return availability time offset in seconds
     */
    int getAvailabilityTimeOffsetSeconds();

    @Override
    int getBitrate();

    /**
     * Time arguments and durations in this interface are in nanoseconds. Only the availability
     * time offset is in seconds.
     */
    long getChunkIndexFromNanos(long timeInNanos);

    /**
     *
     * @return number of columns in the thumbnail image map
     */
    int getChunkNumCol();

    /**
     *
     * @return number of rows in the thumbnail image map
     */
    int getChunkNumRow();

    @Override
    float getFrameRate();

    // Width of one thumbnail, the resolution image qualities are chosen by.
    int getHorizontalResolution();

    long getImageDurationNanos();

    String getImageMediaUrl(int chunkIndex);

    @Override
    int getNalUnitlengthField();

    long getThumbnailDurationNanos();

    /**
     *
     * @return height of returned thumbnail in pixels
     */
    int getThumbnailHeightInPixels();

    /**
     * The returned thumbnail index is the value to pass to getThumbnailTimeInNanos along with the
     * same time.
     */
    int getThumbnailIndexFromNanos(long timeInNanos);

    /**
     *
     * @return the thumbnail time in nanoseconds
     */
    long getThumbnailTimeInNanos(long timeInNanos, int thumbnailIndex);

    /**
     *
     * @return width of returned thumbnail in pixels
     */
    int getThumbnailWidthInPixels();

    /**
     *
     * @return number of thumbnails extracted from one chunk
     */
    int getTotalThumbnailPerChunk();

    /**
     * @return true if the QualityLevel is valid, false otherwise.
     */
    boolean isInitialized();
}
