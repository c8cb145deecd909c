package com.amazon.avod.content.image;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers for downloading images.
 */
public final class ImageDownloadUtil {

    /**
     * Filter image quality by horizontal resolution.
     *
     * @param imageQualities     image qualities to select from
     * @param horizontalReso     horizontal resolution
     * @return filtered array of image qualities or input value
     */
    public static ImageQualityLevelInterface[] filterImageQualities(
            final ImageQualityLevelInterface[] imageQualities,
            final int horizontalReso) {
        // A null array is rejected. An empty array produces no matches and is returned as is.
        Preconditions.checkNotNull(imageQualities, "imageQualities");
        // Only exact resolution matches are kept, in their original order.
        final ImageQualityLevelInterface[] filteredImageQualities =
                Iterables.toArray(
                    FluentIterable.from(Arrays.asList(imageQualities))
                            .filter(imageQuality -> imageQuality.getHorizontalResolution() == horizontalReso),
                        ImageQualityLevelInterface.class);
        // If none matches, fall back to the original list.
        if (filteredImageQualities.length > 0) {
            return filteredImageQualities;
        }

        DLog.warnf("ImageDownloader none with horizontal resolution == %s, returning original imageQuality list",
                horizontalReso);
        return imageQualities;
    }

    /**
     * Select the last {@link ImageQualityLevelInterface} whose thumbnail duration is at most granularitySeconds,
     * or the first one if there is none.
     *
     * @param qualityLevels sorted quality levels
     * @param granularitySeconds threshold for image quality level selection
     * @return Selected image quality level from qualityLevels
     */
    public static ImageQualityLevelInterface selectQualityLevel(
            final ImageQualityLevelInterface[] qualityLevels, int granularitySeconds) {
        // An empty array fails here with IllegalStateException.
        Preconditions.checkState(qualityLevels.length > 0, "qualityLevels cannot be empty");
        // Scans from the end, so the last level that qualifies wins. Durations are truncated to
        // whole seconds. With durations 2, 5 and 10 s and granularity 6, the 5 s level is chosen.
        for (int index = qualityLevels.length - 1; index >= 0; index--) {
            if (TimeUnit.NANOSECONDS.toSeconds(qualityLevels[index].getThumbnailDurationNanos()) <= granularitySeconds) {
                return qualityLevels[index];
            }
        }

        DLog.warnf("ImageDownloader none with thumbnail duration <= %s s, returning the first image quality level",
                granularitySeconds);
        return qualityLevels[0];
    }
}
