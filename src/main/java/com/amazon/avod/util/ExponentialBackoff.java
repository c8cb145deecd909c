package com.amazon.avod.util;

import com.google.common.base.MoreObjects;

import java.util.Locale;

/**
 * {@link BackoffPolicy} that exponentially increases the backoff time starting from a minimum backoff,
 * up to some maximum backoff.
 */
public class ExponentialBackoff implements BackoffPolicy {
    /**
     * The minimum backoff in milliseconds.
     */
    public final long mMinBackoffMillis;

    /**
     * The maximum backoff in milliseconds.
     */
    public final long mMaxBackoffMillis;

    /**
     * The backoff growth factor. This factor is multiplied against the last backoff.
     */
    public final float mBackoffGrowthFactor;

    /**
     * The next backoff sleep in milliseconds.
     */
    public long mNextBackoffMillis;

    /**
     * Constructs a new {@link BackoffPolicy} where the first backoff is {@code minBackoffMillis}
     * and each exponential backoff, starting from {@code minBackoffMillis}, is multiplied by
     * {@code backoffGrowthFactor}, up to {@code maxBackoffMillis}.
     *
     * @param minBackoffMillis The minimum backoff, where the first backoff will be
     *                         {@code minBackoffMillis}. Negative values are treated as 0.
     * @param maxBackoffMillis The maximum backoff; every backoff after the first is capped at it.
     *                         Negative values are treated as 0.
     * @param backoffGrowthFactor The backoff growth factor. Values below 1.0 are treated as 1.0.
     */
    public ExponentialBackoff(final long minBackoffMillis,
                              final long maxBackoffMillis,
                              final float backoffGrowthFactor) {
        // Clamping keeps every backoff non-negative; with a minimum of 0, every later backoff also
        // stays 0.
        mMinBackoffMillis = Math.max(minBackoffMillis, 0);
        mMaxBackoffMillis = Math.max(maxBackoffMillis, 0);
        mBackoffGrowthFactor = Math.max(backoffGrowthFactor, 1);

        // The first backoff is the minimum even when it exceeds the maximum, e.g. min 500 and max
        // 200 give 500, then 200.
        mNextBackoffMillis = mMinBackoffMillis;
    }

    /**
     * Get the next sleep in milliseconds.
     *
     * @return milliseconds to sleep.
     */
    @Override
    public long nextBackoffMillis() {
        final long nextSleepMillis = mNextBackoffMillis;
        // The cast truncates, and the cap applies to every backoff after the first, e.g. min 100,
        // max 1000 and factor 2 give 100, 200, 400, 800, 1000, 1000.
        mNextBackoffMillis = Math.min((long)(nextSleepMillis * mBackoffGrowthFactor), mMaxBackoffMillis);
        return nextSleepMillis;
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(
                ExponentialBackoff.class.getSimpleName());
        // Shows only the next backoff, e.g. "ExponentialBackoff{nextSleep=400ms}".
        toStringHelper.add("nextSleep", String.format(Locale.US, "%dms", mNextBackoffMillis));
        return toStringHelper.toString();
    }

}
