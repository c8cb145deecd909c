/*
 * Summarize request input with no fields of its own. BaseInput.Generator writes it as an empty
 * JSON object, {}.
 */
package com.amazon.av.clientdownloadservice;

import com.google.common.base.MoreObjects;

import java.util.Arrays;

/**
 * Input data for summarize.
 */
public class SummarizeInput extends BaseInput {
    /**
     * Indicates whether some other object is "equal to" this one.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SummarizeInput)) {
            return false;
        }

        final SummarizeInput that = (SummarizeInput)obj;
        // With no fields to compare, any two SummarizeInput instances are equal, since
        // super.equals accepts any BaseInput.
        if (!super.equals(that)
        ) {
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // All instances share one hash, consistent with all of them being equal.
        return Arrays.hashCode(new Object[] {super.hashCode()});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        return toStringHelper.toString();
    }

    /**
     * Adds no generators; BaseInput.Generator still fetches an instance through its memoized
     * supplier.
     */
    public static class Generator extends BaseInput.Generator {

    }
}
