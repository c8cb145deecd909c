package com.amazon.avod.util.sequence;

/**
 * An arithmetic integer sequence.
 */
public class ArithmeticIntSequence extends AbstractIntSequence {
    public final int mIncrement;

    /**
     * @param startValue Start value.  The returned sequence will include this value.
     * @param increment Increment.  Each new value will be the previous value plus this.
     * @param maxValue Max value.  The maxiumum allowed value, inclusive, for the sum.
     */
    public ArithmeticIntSequence(final int startValue, final int increment, final int maxValue) {
        super(startValue, maxValue);
        mIncrement = increment;
    }

    @Override
    public int computeNextValue(final int currentValue) {
        // Example: start 1, increment 2, max 6 returns 1, 3, 5, 6, 6. A sum past Integer.MAX_VALUE
        // wraps negative and is clamped to the max.
        return currentValue + mIncrement;
    }
}
