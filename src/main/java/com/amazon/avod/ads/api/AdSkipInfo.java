/*
 * Holds the skip settings of one ad as three final values, all set once in the constructor.
 */
package com.amazon.avod.ads.api;

/**
 * Skip rules of an ad, read from its skippable extension. Immutable.
 */
public class AdSkipInfo {
    public final boolean mShowTimer;
    /** Time into the ad from which it may be skipped, in milliseconds. */
    public final long mSkipOffset;
    /** Shortest ad, in milliseconds, that may be skipped. */
    public final long mMinAdLength;

    /**
     * Stores the values as given, with no range checks, so negative offsets or lengths pass
     * through.
     */
    public AdSkipInfo(final boolean showTimer, final long skipOffset, final long minAdLength) {
        mShowTimer = showTimer;
        mSkipOffset = skipOffset;
        mMinAdLength = minAdLength;
    }
}
