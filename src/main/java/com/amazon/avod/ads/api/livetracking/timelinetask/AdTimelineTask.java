package com.amazon.avod.ads.api.livetracking.timelinetask;

/**
 * An action of a live ad to run when the stream reaches its start time.
 */
public interface AdTimelineTask extends Runnable {
    /**
     * @return the stream time at which the task runs, in milliseconds.
     */
    long getStartTimeInMilliseconds();
}
