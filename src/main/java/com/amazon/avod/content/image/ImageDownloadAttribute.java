package com.amazon.avod.content.image;

import com.google.common.base.Preconditions;

import java.util.Locale;

/**
 * Combination of a {@link DownloadDirection} and download granularity.
 */
public class ImageDownloadAttribute {
    public final DownloadDirection mDirection;
    public final int mDownloadGranularitySeconds;

    // Multiplier of the download granularity, default to 1.
    public volatile int mGranularityFactor = 1;

    /**
     * Only the direction is null-checked. Granularity is in seconds and is stored unchecked.
     */
    public ImageDownloadAttribute(final DownloadDirection direction, final int granularity) {
        Preconditions.checkNotNull(direction, "downloadDirection");
        this.mDirection = direction;
        this.mDownloadGranularitySeconds = granularity;
    }

    public int getDownloadGranularitySeconds() {
        return mDownloadGranularitySeconds;
    }

    /**
     * The step in thumbnails between the ones downloaded or kept: the granularity in thumbnails
     * times the granularity factor, and at least 1.
     */
    public int getThumbnailStride(final int thumbnailDurationSeconds) {
        return Math.max(1, (mDownloadGranularitySeconds / thumbnailDurationSeconds) * mGranularityFactor);
    }

    @Override
    public String toString() {
        // Renders as direction:granularity*factor, for example "FORWARD:10*2".
        return String.format(Locale.ENGLISH, "%s:%s*%s", mDirection, mDownloadGranularitySeconds,
                mGranularityFactor);
    }
}
