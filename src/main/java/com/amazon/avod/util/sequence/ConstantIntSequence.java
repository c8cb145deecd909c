/*
 * Passes the value twice to AbstractIntSequence and returns the current value as the next one, so
 * stepping never changes it.
 */
package com.amazon.avod.util.sequence;

/**
 * A sequence that always gives the same value.
 */
public class ConstantIntSequence extends AbstractIntSequence {
    public ConstantIntSequence(final int value) {
        super(value, value);
    }

    @Override
    public int computeNextValue(final int currentValue) {
        return currentValue;
    }
}
