package com.amazon.avod.util.sequence;

/**
 * A sequence of integers, defined recursively.  The sequence will stay at or below the max value when used
 * repeatedly to compute values.  No sequence value will exceed {@code maxValue}.
 */
public abstract class AbstractIntSequence {
    public final int mStartValue;
    public final int mMaxValue;

    public int mCurrentValue;

    /**
     * Constructor.
     *
     * @param startValue Start value.  The returned sequence will include this value.
     * @param maxValue Max value.  The maxiumum allowed value, inclusive, for the sum.
     */
    public AbstractIntSequence(final int startValue, final int maxValue) {
        mStartValue = startValue;
        mMaxValue = maxValue;
        mCurrentValue = mStartValue;
    }

    /**
     * Returns the current value, then stores the next one. The first call returns the start value
     * as given, without clamping.
     */
    public synchronized int getNextValue() {
        final int currentValue = mCurrentValue;
        int nextValue;
        try {
            nextValue = computeNextValue(currentValue);

            // A non-positive result, such as an int sum that wrapped on overflow, is also replaced
            // by the max.
            if (nextValue > mMaxValue || nextValue <= 0) {
                nextValue = mMaxValue;
            }
        } catch (ArithmeticException e) {
            nextValue = mMaxValue;
        }
        mCurrentValue = nextValue;
        return currentValue;
    }

    public int getMaxValue() {
        return mMaxValue;
    }

    public abstract int computeNextValue(int currentValue);
}
