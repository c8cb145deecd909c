package com.amazon.avod.playbackclient.subtitle.internal;

import com.google.common.base.Preconditions;

/** A class that represents a fragment of subtitle */
public class SubtitleFragment {
    public final SubtitleCollection mSubtitleCollection;
    public final long mStartTimeInclusive;
    public final long mEndTimeExclusive;

    /**
     * A fragment of subtitle contain a range of subtitles (from start to end)
     *
     * @param subtitleCollection The collection contains fragment
     * @param startTimeInclusive The start time of fragment
     * @param endTimeExclusive The end time of fragment
     */
    public SubtitleFragment(final SubtitleCollection subtitleCollection, final long startTimeInclusive, final long endTimeExclusive) {
        // A null collection throws NullPointerException. The times are not checked, so a start at
        // or after the end gives a fragment that matches no time.
        Preconditions.checkNotNull(subtitleCollection, "subtitleCollection");

        mSubtitleCollection = subtitleCollection;
        mStartTimeInclusive = startTimeInclusive;
        mEndTimeExclusive = endTimeExclusive;
    }

    /**
     * @param time in milliseconds
     * @return return true when time is within fragment start and end
     */
    public boolean isFragmentAt(final Long time) {
        // Half-open range: with start 1000 and end 5000, 1000 and 4999 match but 5000 does not. A
        // null time throws NullPointerException on unboxing.
        return (time >= mStartTimeInclusive) && (time < mEndTimeExclusive);
    }
}
