package com.amazon.avod.util.sequence;

import java.util.Iterator;
import java.util.List;

/**
 * A sequence which is composed of other sequences.  The sequence will initially evaluate each of the
 * subsequences in the order in which the given list provides them.  If an attempted call's computed
 * value exceeds its subsequence's max value, it will roll over into the next subsequence (or into
 * computing the max value once it exhausts the subsequences).  When the current subsequence's max
 * value would be exceeded, it will favor ending the current subsequence for a later subsequence over
 * hitting its max value; however, if it's already at the highest subsequence, it will return its
 * own max value if it would exceed it.  No subsequence in the composite should have a putative
 * start value of less than the start value of the composite, and the composite's max value should
 * be equal to the max value of its last subsequence. The start value of the first subsequence should
 * be the same as the start value of the composite.
 */
public class CompositeIntSequence extends AbstractIntSequence {
    public final Iterator<? extends AbstractIntSequence> mSubsequenceIterator;

    public AbstractIntSequence mCurrentSubsequence;

    /**
     * @param subsequenceList List of subsequences to use.
     */
    public CompositeIntSequence(final List<? extends AbstractIntSequence> subsequenceList) {
        // Reading the first subsequence's value advances that subsequence. An empty list throws
        // IndexOutOfBoundsException. The composite's max is taken from the last subsequence.
        super(subsequenceList.get(0).getNextValue(), subsequenceList.get(subsequenceList.size() - 1).getMaxValue());
        mSubsequenceIterator = subsequenceList.iterator();
        mCurrentSubsequence = mSubsequenceIterator.next();
    }

    @Override
    public int computeNextValue(final int currentValue) {
        int nextValue = mCurrentSubsequence.computeNextValue(currentValue);
        // Example: arithmetic subsequences (1, +1, max 3) and (10, +10, max 50) give 1, 2, 3, 10,
        // 20, 30, 40, 50, 50.
        while (nextValue > mCurrentSubsequence.getMaxValue()) {
            if (mSubsequenceIterator.hasNext()) {
                mCurrentSubsequence = mSubsequenceIterator.next();
                // Takes the next subsequence's own current value without computing from the old
                // one. The loop then checks that value against the new subsequence's max.
                nextValue = mCurrentSubsequence.getNextValue();
            } else {
                return getMaxValue();
            }
        }
        return nextValue;
    }
}
