package com.amazon.avod.qos.internal;

import com.google.common.base.Preconditions;

/**
 * Keeps track of windowed summary statistics of a sequence of numbers.
 * <p>
 * Only computes summary statistics of the last {@code mBuf.length} samples appended via {@link #append(double)}.
 * Keeps track of the summary stats of the samples using circular buffer.
 */
public class WindowedSummaryStats {

    /**
     * Circular buffer used to keep track of a window of samples.
     */
    public final double[] mBuf;

    /**
     * The index of the start of the circular bufferm {@code mBuf}.
     */
    public int mBegin;

    /**
     * Used to compute summary statistics of the window.
     */
    public final SummaryStats mStats = new SummaryStats();

    /**
     * Instantiates a {@link WindowedSummaryStats} object that computes summary statistics on a window of size {@code windowSize}.
     * <p>
     * The window is the last {@code windowSize} number of samples appended via {@link #append(double)}.
     *
     * @param windowSize The number of samples from which to compute summary statistics from.
     */
    public WindowedSummaryStats(final int windowSize) {
        // windowSize must be at least 1. With zero, the first append fails the state check; a
        // negative size throws when the array is allocated.
        mBuf = new double[windowSize];
        mBegin = 0;
    }

    /**
     * @return the number of samples in the window.
     */
    public long numSamples() {
        // This never exceeds mBuf.length. The window's samples are mBuf[mBegin .. mBegin+n−1],
        // taken modulo the length.
        return mStats.mNumSamples;
    }

    /**
     * Computes arithmetic mean of the sequence in the window.
     *
     * @return the arithmetic mean of the sequence in the window.
     */
    public double getArithmeticMean() {
        Preconditions.checkState(numSamples() > 0, "Arithmetic mean is undefined for empty sequence.");
        return mStats.getArithmeticMean();
    }

    /**
     * Computes standard deviation of the sequence in the window.
     *
     * @return the standard deviation of the sequence in the window.
     */
    public double getStandardDeviation() {
        Preconditions.checkState(numSamples() > 0, "Standard deviation is undefined for empty sequence.");
        return mStats.getStandardDeviation();
    }

    /**
     * Computes variance of the sequence in the window.
     *
     * @return the variance of the sequence in the window.
     */
    public double getVariance() {
        Preconditions.checkState(numSamples() > 0, "Variance is undefined for empty sequence.");
        return mStats.getVariance();
    }

    /**
     * Appends a new value to the end of the sequence. Drop off the oldest element if there are already {@code bufSize} number of elements in this window.
     *
     * @param sample A value to append to the end of this sequence.
     */
    public void append(final double sample) {
        // Discard an old sample that's outside the window if necessary.
        if (mStats.mNumSamples == mBuf.length) {
            // Once the window is full, the oldest sample is at mBegin.
            final double sampleToDiscard = mBuf[mBegin];
            Preconditions.checkState(mStats.mNumSamples > 0, "There must be elements in the sequence in order to reject them.");
            mStats.mNumSamples--;
            // With a window of 1, the count drops to 0 and the mean and SSE are left as they are.
            // mStats.append then resets them, because the count returns to 1.
            if (mStats.mNumSamples != 0) {
                // Remove the discarded sample from the running mean and sum of squares error.
                final double oldMean = mStats.mMean;
                final double oldSSE = mStats.mSquareError;
                // This reverses Welford's update. Worked example: window 2 holding 2 and 4 (mean
                // 3, SSE 2); dropping 2 gives mean 3 − (2−3)/1 = 4 and SSE 2 − (2−4)(2−3) = 0.
                mStats.mMean = oldMean - (sampleToDiscard - oldMean) / mStats.mNumSamples;
                mStats.mSquareError = oldSSE - (sampleToDiscard - mStats.mMean) * (sampleToDiscard - oldMean);
            }
            // Moves the window start past the slot that was just freed.
            mBegin = (mBegin + 1) % mBuf.length;
        }

        // Writes to the slot after the last sample, which is the freed slot when the window was
        // full. This must happen before mStats.append increments the count.
        mBuf[(mBegin + mStats.mNumSamples) % mBuf.length] = sample;

        // Add a new sample to the window.
        mStats.append(sample);
    }
}
