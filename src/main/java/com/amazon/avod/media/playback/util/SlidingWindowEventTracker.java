package com.amazon.avod.media.playback.util;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * An event tracker which follows the concept of sliding window using given time length of the sliding window and max number of event
 * records.
 */
public class SlidingWindowEventTracker {

    public final TimeSpan mWindowLength;
    public final Deque<TimeSpan> mEventTimeStamps = new LinkedList<>();
    public final int mWindowThreshold;

    /**
     * @param windowLength length of the sliding window
     * @param windowThreshold threshold for this sliding window. This indicates the max event counts
     *     within the sliding window
     */
    public SlidingWindowEventTracker(final TimeSpan windowLength, final int windowThreshold) {
        Preconditions.checkNotNull(windowLength, "windowLength");
        mWindowLength = windowLength;

        Preconditions.checkArgument(windowThreshold > 0,
                "Threshold for a sliding window should be greater than zero");
        mWindowThreshold = windowThreshold;
    }

    public SlidingWindowEventTracker(final SlidingWindowConfig slidingWindowConfig) {
        Preconditions.checkNotNull(slidingWindowConfig, "slidingWindowConfig");
        final TimeSpan windowLength = slidingWindowConfig.getSlidingWindowLength();
        Preconditions.checkNotNull(windowLength, "windowLength");
        mWindowLength = windowLength;

        final int windowThreshold = slidingWindowConfig.getSlidingWindowThreshold();
        Preconditions.checkArgument(windowThreshold > 0,
            "Threshold for a sliding window should be greater than zero");
        mWindowThreshold = windowThreshold;
    }

    public int getEventCount() {
        // Expired events are purged before every count, so the result depends on the current time
        // and not only on recordEvent calls.
        purgeRecordsOutsideWindow();
        return mEventTimeStamps.size();
    }

    public boolean isEventCountGreaterThanOrEqualToThreshold() {
        purgeRecordsOutsideWindow();
        return mEventTimeStamps.size() >= mWindowThreshold;
    }

    /**
     * Scans the whole deque instead of stopping at the first event still inside the window,
     * because recordEvent does not require timestamps to arrive in order. An event exactly
     * mWindowLength old is kept, since only greaterThan removes it. Timestamps must share the
     * clock of TimeSpan.now().
     */
    public final void purgeRecordsOutsideWindow() {
        final Iterator<TimeSpan> eventTimeStampsIterator = mEventTimeStamps.iterator();

        while (eventTimeStampsIterator.hasNext()) {
            final TimeSpan nextTimeStamp = eventTimeStampsIterator.next();
            final TimeSpan timeElapsedSinceEvent = TimeSpan.difference(TimeSpan.now(), nextTimeStamp);
            if (timeElapsedSinceEvent.greaterThan(mWindowLength)) {
                eventTimeStampsIterator.remove();
            }
        }
    }

    /**
     * This makes a new record of the occurrence of the event.
     *
     * @param eventTimeStamp timestamp of the last event
     */
    public void recordEvent(final TimeSpan eventTimeStamp) {
        Preconditions.checkNotNull(eventTimeStamp, "eventTimestamp");
        // No purge happens here, and duplicate timestamps are each counted as separate events.
        mEventTimeStamps.add(eventTimeStamp);
    }

}
