package com.amazon.avod.content.smoothstream.manifest.adroit;

import com.amazon.avod.playback.smoothstream.QualityLevel;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Utility class providing functionality and algorithms relevant to manifests, or reading values from manifests.
 */
public class ManifestUtil {
    /**
     * Find the index of closest bitrate to the requested bitrate from a list of qualities in the manifest.
     * @param manifestQualities List of qualities in the manifest
     * @param requestedBitrate Requested bitrate that is being sent
     */
    public static int findClosestQualityIndex(@Nonnull final QualityLevel[] manifestQualities, @Nonnegative final int requestedBitrate) {
        // For an empty array the loop never runs, and the length, 0, is returned.
        int adjustedIndex = manifestQualities.length;
        int smallestBitrateDelta = Integer.MAX_VALUE;

        for (int i = 0; i < manifestQualities.length; i++) {
            final QualityLevel ql = manifestQualities[i];
            final int bitrateDelta = Math.abs(ql.getBitrate() - requestedBitrate);
            // A strict comparison keeps the first index on ties. For bitrates 500, 1000 and 1500
            // with a request of 1250, the deltas are 750, 250 and 250, so index 1 is chosen.
            if (bitrateDelta < smallestBitrateDelta) {
                smallestBitrateDelta = bitrateDelta;
                adjustedIndex = i;
            }
        }

        return adjustedIndex;
    }
}
