package com.amazon.avod.media.downloadservice;

import com.google.common.base.MoreObjects;

/**
 * Provides Avod specific bandwidth metrics.
 */
public class BandwidthStatistics {
    /**
     * Fields are set once and never validated, so any int value, including a negative one, is kept
     * as given.
     */
    public final int mAverage;
    public final int mMinimum;
    public final int mSampleCount;

    public BandwidthStatistics(final int average, final int minimum, final int sampleCount) {
        mAverage = average;
        mMinimum = minimum;
        mSampleCount = sampleCount;
    }

    /**
     * @return Average bits per second over the sampling period.
     */
    public int getAverage() {
        return mAverage;
    }

    /**
     * @return Minimum bandwidth value in the sampling period.
     */
    public int getMinimum() {
        return mMinimum;
    }

    /**
     * @return The number of samples that was observed during sampling period.
     */
    public int getSampleCount() {
        return mSampleCount;
    }

    @Override
    public String toString() {
        // The labels report the values as bits per second.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("Average bps", mAverage);
        toStringHelper.add("Minimum bps", mMinimum);
        toStringHelper.add("Sample count", mSampleCount);
        return toStringHelper.toString();
    }
}
