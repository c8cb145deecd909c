package com.amazon.avod.media.ads.internal;

import java.util.Comparator;

/**
 * Compares CachedMediaFile instance on the basis of their current cache status.
 *
 * <p>
 * The files with smaller {@code getPercentCached()} compares as 'less than' when compared with
 * the bigger number. This comparator is to be used where CachedMediaFile needs to be sorted by their percentage
 * cached.
 */
public final class CachedMediaFileComparator implements Comparator<AdManagerBasedAdClip.CachedMediaFile> {

    /**
     * Holds no state, so one shared instance serves every sort.
     */
    public static final CachedMediaFileComparator INSTANCE = new CachedMediaFileComparator();

    @Override
    public final int compare(final AdManagerBasedAdClip.CachedMediaFile cachedMediaFile1,
                             final AdManagerBasedAdClip.CachedMediaFile cachedMediaFile2) {
        // Sorts in ascending order of percent cached. Float.compare puts NaN after every number
        // and -0.0 before 0.0.
        return Float.compare(cachedMediaFile1.mCacheStatus.getPercentCached(),
                             cachedMediaFile2.mCacheStatus.getPercentCached());
    }
}
