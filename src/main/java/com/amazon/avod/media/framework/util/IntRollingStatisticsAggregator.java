package com.amazon.avod.media.framework.util;

/**
 * Used to calculate statistics from the last {@code n} samples. At any point in time, the
 * statistics being calculated represent the values over the last {@code n} samples pushed in
 * {@code addSample}. Older / dropped samples are expunged according to a FIFO policy.
 */
public class IntRollingStatisticsAggregator {

    /**
     * Ring buffer of the last mSamples.length values. The array also serves as the lock for
     * addSample, getMinimum and getStandardDeviation.
     */
    public final int[] mSamples;

    // Index of the oldest sample, which the next added sample overwrites
    public int mRollingCounter = 0;

    /**
     * Grows by one per sample until it reaches mSamples.length, then stays there.
     */
    public int mNumSamples = 0;
    /**
     * Kept as long so a window of large int samples can sum past the int range.
     */
    public long mTotal = 0;
    public int mAverage = 0;

    /**
     * Creates a {@link IntRollingStatisticsAggregator} with a predefined window size.
     *
     * @param windowSize the number of samples the aggregator will use to calculate its statistics from.
     */
    public IntRollingStatisticsAggregator(final int windowSize) {
        mSamples = new int[windowSize];
    }

    /**
     * Adds a sample to the aggregator. This sample will be used to calculate the resulting statistics,
     * alongside with any previously added samples still in the rolling sampling window
     * (as defined by this object's {@code mSamples.length} value)
     * @param value The sample value to be registered in the aggregator
     */
    public void addSample(final int value) {
        synchronized (mSamples) {
            // Slots not yet written hold 0, so the subtraction leaves the total unchanged while
            // the window fills.
            final int valueToDrop = mSamples[mRollingCounter];
            mSamples[mRollingCounter] = value;
            mRollingCounter++;
            if (mRollingCounter >= mSamples.length) {
                mRollingCounter = 0;
            }
            if (mNumSamples < mSamples.length) {
                mNumSamples++;
            }

            // Example: window 3, samples 4, 5, 6 give total 15. Adding 7 overwrites 4, so the
            // total is 15 + 7 - 4 = 18 and the average is 6.
            mTotal += value - valueToDrop;
            // Integer division truncates: total 7 over 2 samples gives 3.
            mAverage = (int) (mTotal / mNumSamples);
        }
    }

    /**
     * The minimum value present in any of the last {@code n} samples registered in the aggregator.
     * Given that values are actually being dropped (as the sampling window rolls), there's no
     * trivial solution for updating a previously built minimum value - it's only updated when
     * this getter is called. Therefore, try not to call this method if it's not absolutely necessary.
     */
    public int getMinimum() {
        synchronized (mSamples) {
            // With no samples the loop does not run and Integer.MAX_VALUE is returned.
            int currentMinimum = Integer.MAX_VALUE;

            // Slots fill from index 0, so the first mNumSamples slots are exactly the written
            // ones. Once the window is full, all slots are scanned.
            for (int i = 0; i < Math.min(mSamples.length, mNumSamples); i++) {
                if (mSamples[i] < currentMinimum) {
                    currentMinimum = mSamples[i];
                }
            }

            return currentMinimum;
        }
    }

    /**
     * The average value present in any of the last {@code n} samples registered in the aggregator.
     * The average is only updated whenever a new sample is registered by the aggregator, so
     * reading it is cheap.
     */
    public int getAverage() {
        return mAverage;
    }

    /**
     * Returns the number of samples used to calculate an average value. Reflects the minimum value
     * between the number of samples that have been called for the lifespan of this aggregator, and
     * the sampling window it's supposed to aggregate data from. The latter (sampling window) is
     * defined through the mSamples length.
     */
    public int getSampleCount()
    {
        return mNumSamples;
    }

    /**
     * Calculates the standard deviation between all values stored in this aggregator's {@code mSamples}.
     * Not a cheap call - should this be used, it should never be called synchronously from the
     * {@code addSample} method - and awareness over the sampleWindow size value is paramount!
     * @return the standard deviation, as long as {@code mNumSamples} is larger than 0. Else, returns 0.
     */
    public int getStandardDeviation() {
        synchronized (mSamples) {
            if (mNumSamples <= 0) {
                return 0;
            }

            // Computed as double so the fractional part of the mean is kept.
            double mean = mTotal / (double)mNumSamples;

            double variance = 0;

            for (int i = 0; i < mNumSamples; ++i) {
                variance += Math.pow(mSamples[i] - mean, 2);
            }

            // Population deviation (divides by n), truncated to int. Example: samples 2 and 4 give
            // mean 3, variance 1, result 1.
            return (int) Math.sqrt(variance / mNumSamples);
        }
    }
}
