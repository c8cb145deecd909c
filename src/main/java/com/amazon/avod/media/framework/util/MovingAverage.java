package com.amazon.avod.media.framework.util;

/**
 * Keeps track of a moving average from the calls to addSample
 */
public class MovingAverage {

    /**
     * All fields are 0 until the first sample.
     */
    public double currentAverage;
    public double currentMin;
    public double currentMax;
    public long numberSamples;

    /**
     * Add sample to moving average. The average changes at an increasing rate when the
     * sample size is small and the rate of change decreases with higher number of samples.
     * So moving average calculated will be more biased to recent sample with less number
     * of sample but will start becoming steady with increase in number of samples
     *
     * @param sample the value to add
     * @return the new current average
     */
    public double addSample(final double sample) {
        // The first sample seeds both min and max, so the initial 0 never counts as a sample.
        if (numberSamples > 0) {
            currentMax = Math.max(currentMax, sample);
            currentMin = Math.min(currentMin, sample);
        } else {
            currentMax = currentMin = sample;
        }

        // Cumulative mean over every sample, not a fixed window. The pre-increment makes the
        // divisor at least 1. Example: average 4 over 3 samples plus 8 gives (12 + 8) / 4 = 5.
        currentAverage = (currentAverage * numberSamples + sample) / (++numberSamples);
        return currentAverage;
    }

    /**
     * @return the current average
     */
    public double getCurrentAverage() {
        return currentAverage;
    }

    /**
     * @return the current max
     */
    public double getCurrentMax() {
        return currentMax;
    }

    /**
     * @return the current min
     */
    public double getCurrentMin(){
        return currentMin;
    }
}
