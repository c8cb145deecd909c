/*
 * Clamps a text size to the inclusive range 50 to 200 held in VALID_RANGE. Values inside the range
 * pass unchanged, values below become 50 and values above become 200. For example, 30 becomes 50,
 * 120 stays 120 and 250 becomes 200.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import java.util.Locale;

/**
 * This rationalizer determines the proper Text Size.
 */
public class SubtitleTextSizeRationalizer {
    public static final IntegerRange VALID_RANGE = new IntegerRange(50, 200);

    public int rationalize(final int value) {
        if (value >= VALID_RANGE.getBegin() && value <= VALID_RANGE.getEnd()) {
            return value;
        } else {
            return (value < VALID_RANGE.getBegin()) ? VALID_RANGE.getBegin() : VALID_RANGE.getEnd();
        }
    }

    public static final class IntegerRange {
        public int mBegin;
        public int mEnd;

        public IntegerRange(final int begin, final int end) {
            mBegin = begin;
            mEnd = end;
        }

        public int getBegin() {
            return mBegin;
        }

        public int getEnd() {
            return mEnd;
        }

        @Override
        public String toString() {
            // Locale.US keeps the digits ASCII whatever the device locale is, giving for example
            // [50,200].
            return String.format(Locale.US, "[%d,%d]", mBegin, mEnd);
        }
    }
}
