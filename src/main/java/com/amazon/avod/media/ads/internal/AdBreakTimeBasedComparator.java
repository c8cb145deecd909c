package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.ads.AdBreak;

import java.io.Serializable;
import java.util.Comparator;

/** Compare ad breaks based on their start time. */
public class AdBreakTimeBasedComparator implements Comparator, Serializable {
    /**
     * The comparator keeps no state, so one shared instance serves every caller. It is raw, so any
     * element that is not an AdBreak fails with ClassCastException.
     */
    public static final AdBreakTimeBasedComparator INSTANCE = new AdBreakTimeBasedComparator();

    /**
     * Compares its two arguments for order. Returns a negative integer, zero, or a positive
     * integer as the first argument is less than, equal to, or greater than the second.
     *
     * @param adBreak1 first ad break to compare.
     * @param adBreak2 second ad break to compare.
     * @return a negative integer, zero, or a positive integer as the first argument is less than,
     * equal to, or greater than the second.
     */
    @Override
    public int compare(final Object adBreak1, final Object adBreak2) {
        return ((AdBreak)adBreak1).getStartTime().compareTo(((AdBreak)adBreak2).getStartTime());
    }
}
