package com.amazon.avod.util.sequence;

/**
 * A sequence given by a mathematical progression with a multiplier.
 */
public class ExponentialSequence extends AbstractIntSequence {
    public final double mMultiplier;

    /**
     * @param startValue Start value.  The returned sequence will include this value.
     * @param multiplier Multiplier.  Each new value will be the previous value times this multiplier.
     * @param maxValue Max value.  The maxiumum allowed value, inclusive, for the sum.
     */
    public ExponentialSequence(final int startValue, final double multiplier, final int maxValue) {
        super(startValue, maxValue);
        mMultiplier = multiplier;
    }

    @Override
    public int computeNextValue(final int currentValue) {
        // The cast truncates toward zero and saturates at Integer.MAX_VALUE rather than wrapping.
        // Example: start 2, multiplier 1.5, max 10 returns 2, 3, 4, 6, 9, 10.
        return (int)(currentValue * mMultiplier);
    }
}
