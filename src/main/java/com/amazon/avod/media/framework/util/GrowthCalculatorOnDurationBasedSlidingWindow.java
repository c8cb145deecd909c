package com.amazon.avod.media.framework.util;

import java.util.LinkedList;

/**
 * Calculates a growth rate from elapsed and gained durations kept within a sliding window
 * of a maximum duration.
 */
public class GrowthCalculatorOnDurationBasedSlidingWindow {
    public final LinkedList<Long> mElapsedDurations;
    public final LinkedList<Long> mGainedDurations;
    public final long mMaxWindowDuration;

    public double mGrowthRate;
    public long mTotalGainedTime;
    public long mTotalElapsedTime;
    public long mNetGain;

    /**
     * The rate starts as NO_GROWTH_RATE_AVAILABLE and the lists start empty.
     */
    public GrowthCalculatorOnDurationBasedSlidingWindow(long maxWindowDuration) {
        mMaxWindowDuration = maxWindowDuration;
        mGrowthRate = NO_GROWTH_RATE_AVAILABLE;
        mElapsedDurations = new LinkedList<>();
        mGainedDurations = new LinkedList<>();
    }

    /**
     * @return The current growth rate, or NO_GROWTH_RATE_AVAILABLE if it hasn't been defined yet.
     */
    public double getCurrentGrowthFactor() {
        return mGrowthRate;
    }

    /**
     * Sentinel -1.0 returned by getCurrentGrowthFactor until mGrowthRate is given a value.
     */
    private static final double NO_GROWTH_RATE_AVAILABLE = -1.0d;
}
