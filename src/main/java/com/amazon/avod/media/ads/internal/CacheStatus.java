/*
 * Immutable percentage of a resource held in cache, limited by the constructor to the range 0 to
 * 100, with UNCACHED (0) and FULLY_CACHED (100) as shared constants. isFullyCached() and
 * toString() compare by value against those constants, so new CacheStatus(100) also counts as
 * fully cached.
 */
package com.amazon.avod.media.ads.internal;

import com.google.common.base.Preconditions;

import java.util.Locale;

public class CacheStatus {

    public static final CacheStatus UNCACHED = new CacheStatus(0);
    public static final CacheStatus FULLY_CACHED = new CacheStatus(100);

    public final float mPercentCached;

    /**
     * @param aPercentCached 0 <= aPercentCached <= 100
     */
    public CacheStatus(final float aPercentCached) {
        // Throws IllegalStateException for values out of range, for example 100.5; NaN fails both
        // comparisons and is rejected too.
        Preconditions.checkState(
                aPercentCached >= 0 && aPercentCached <= 100,
                String.format(Locale.US, "Calculated percent cache %f; not >= 0 and <= 100", aPercentCached));
        mPercentCached = aPercentCached;
    }

    public float getPercentCached() {
        return mPercentCached;
    }

    public boolean isFullyCached() {
        return mPercentCached == FULLY_CACHED.getPercentCached();
    }

    @Override
    public String toString() {
        final String statusString;
        if (mPercentCached == UNCACHED.getPercentCached()) {
            statusString = "UNCACHED";
        } else if (mPercentCached == FULLY_CACHED.getPercentCached()) {
            statusString = "FULLY_CACHED";
        } else {
            statusString = "PARTIALLY_CACHED";
        }
        // Example: 40 prints as PARTIALLY_CACHED:40.00.
        return String.format(Locale.ENGLISH, "%s:%.2f", statusString, mPercentCached);

    }
}
