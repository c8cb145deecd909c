/*
 * Identifies the trickplay image chunk a download was for and derives the fragment values reported
 * with it. Every getter except getFragmentIndex reads the image quality level, so that level must
 * not be null.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.content.image.ImageQualityLevelInterface;
import java.util.concurrent.TimeUnit;

/**
 * The trickplay image (chunk) a download was for, as reported with the download events.
 */
public class LiveTrickplayInformationHolder {
    public final long mChunkIndex;
    public final ImageQualityLevelInterface mImageQualityLevel;

    public LiveTrickplayInformationHolder(final long chunkIndex, final ImageQualityLevelInterface imageQualityLevel) {
        mChunkIndex = chunkIndex;
        mImageQualityLevel = imageQualityLevel;
    }

    public int getFragmentIndex() {
        // Narrows the long index with a cast, so an index above Integer.MAX_VALUE wraps around.
        return (int) mChunkIndex;
    }

    public int getFragmentDurationMs() {
        // Truncates to whole milliseconds: 2,000,500,000 ns gives 2000 ms.
        return (int) TimeUnit.NANOSECONDS.toMillis(mImageQualityLevel.getImageDurationNanos());
    }

    public int getFragmentBitrate() {
        return mImageQualityLevel.getBitrate();
    }

    public int getFragmentResolutionWidth() {
        // A chunk is a grid of thumbnails, so its width is the thumbnail width times the number of
        // columns, e.g. 160 px × 5 = 800 px.
        return mImageQualityLevel.getThumbnailWidthInPixels() * mImageQualityLevel.getChunkNumCol();
    }

    public int getFragmentResolutionHeight() {
        return mImageQualityLevel.getThumbnailHeightInPixels() * mImageQualityLevel.getChunkNumRow();
    }
}
