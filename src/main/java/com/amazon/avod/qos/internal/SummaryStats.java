package com.amazon.avod.qos.internal;

import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * Keeps track of all summary statistics of a sequence of numbers.
 */
public class SummaryStats {

    /**
     * Number of values in this sequence.
     */
    public int mNumSamples = 0;

    /**
     * Arithmetic mean of this sequence.
     */
    public double mMean = 0;

    /**
     * The sum of squares error (SSE) of this sequence.
     * This value is used to calculate the variance and standard deviation.
     */
    public double mSquareError = 0;

    /**
     * Appends a new value to the end of this sequence.
     * @param sample A value to append to the end of this sequence.
     */
    public void append(final double sample) {
        // This is Welford's online update, which keeps the mean and SSE without storing the
        // samples.
        mNumSamples++;

        // The first sample becomes the mean and resets the SSE to zero.
        if (mNumSamples == 1) {
            mMean = sample;
            mSquareError = 0;
        } else {
            final double oldMean = mMean;
            final double oldSSE = mSquareError;

            // Worked example: appending 2 and then 4 gives mean 2 → 3 and SSE 0 + (4−2)(4−3) = 2,
            // so the variance is 2.
            mMean = oldMean + (sample - oldMean) / mNumSamples;
            mSquareError = oldSSE + (sample - oldMean) * (sample - mMean);
        }
    }

    /**
     * @return the arithmetic mean of this sequence.
     */
    public double getArithmeticMean() {
        // Throws IllegalStateException on an empty sequence. The OrNull variants return null
        // instead.
        Preconditions.checkState(mNumSamples > 0, "Arithmetic mean is undefined for empty sequence.");
        return mMean;
    }

    /**
     * @return the arithmetic mean of this sequence, or null if it does not exist.
     */
    @Nullable
    public Double getArithmeticMeanOrNull() {
        return mNumSamples > 0 ? getArithmeticMean() : null;
    }

    /**
     * @return the standard deviation of this sequence.
     */
    public double getStandardDeviation() {
        Preconditions.checkState(mNumSamples > 0, "Standard deviation is undefined for empty sequence.");
        return Math.sqrt(getVariance());
    }

    /**
     * @return the standard deviation of this sequence, or null if it does not exist.
     */
    @Nullable
    public Double getStandardDeviationOrNull() {
        return mNumSamples > 0 ? getStandardDeviation() : null;
    }

    /**
     * @return the variance of this sequence.
     */
    public double getVariance() {
        Preconditions.checkState(mNumSamples > 0, "Variance is undefined for empty sequence.");
        // Sample variance uses an n−1 divisor. A single sample returns 0 instead of dividing by
        // zero.
        return mNumSamples > 1 ? (mSquareError / (mNumSamples - 1)) : 0;
    }
}
