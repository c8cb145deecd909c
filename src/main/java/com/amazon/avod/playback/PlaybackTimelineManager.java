package com.amazon.avod.playback;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Population methods are not thread safe
 */
public class PlaybackTimelineManager {

    /** Total number of periods in the media */
    public int mPeriodCount;

    /** Total duration of the media */
    public int mTotalDurationInMs;

    /** The time range each period covers on the playhead timeline, offset by the durations of the previous periods */
    public final List<Range<Long>> mPeriodDurationVectors = new ArrayList<>();

    /** Represents the duration of each period */
    public HashMap<Integer, Long> mPeriodDurationLookUpTable = new HashMap<>();

    /**
     * Returns 0 until init has been called.
     */
    public int getNumberOfPeriods() {
        return mPeriodCount;
    }

    /**
     * This takes in a passed playback time and returns the correct period the passed time occurs in, or -1 if none.
     */
    public int getPeriodIndex(final long playposition) {
        // Perform look up
        for (int i = 0; i < mPeriodDurationVectors.size(); i++) {
            Range<Long> range = mPeriodDurationVectors.get(i);
            // The first match wins, scanning from period 0. Because only the first range is closed
            // at its start, a boundary time belongs to the earlier period.
            if (range.contains(playposition)) {
                return i;
            }
        }

        // Returned for negative times, times past the total duration, and any time before init.
        return -1;
    }

    /**
     * Initialize all the variables - should only be done once per media set.
     */
    public void init(final List<Long> periodDurationsInMs) {
        // A null list throws NullPointerException. An empty list leaves zero periods and a total
        // of 0.
        Preconditions.checkNotNull(periodDurationsInMs, "periodDurationsInMs");
        long offset = 0;
        // Nothing is cleared first. A second call appends more ranges and adds to the total, so
        // call this once per instance.
        mPeriodCount = periodDurationsInMs.size();
        for (int i = 0; i < periodDurationsInMs.size(); i++) {
            Long nextDuration = periodDurationsInMs.get(i);
            // Unboxing a null entry throws NullPointerException.
            long duration = nextDuration;
            Range<Long> range;
            if (i == 0) {
                // For example, durations [10000, 5000] give the ranges [0, 10000] and (10000,
                // 15000].
                range = Range.closed(offset, offset + duration); // make range
            } else {
                range = Range.openClosed(offset, offset + duration);
            }
            mPeriodDurationVectors.add(range);
            mPeriodDurationLookUpTable.put(i, duration);
            offset += nextDuration;
            // The compound assignment narrows the long sum to int. Totals above Integer.MAX_VALUE
            // ms, about 24.8 days, wrap.
            mTotalDurationInMs += nextDuration;
        }
    }
}
