package com.amazon.firecard.utility.clocks;

/**
 * Represents any clock that records time to
 * millisecond precision. Unlike {@link NanoTimeClock}, it is
 * safe to derive the true system time (ISO 8601) from this clock
 * but not to compare two of these clock's reading.
 *
 */
public class TimeMillisClock implements Clock {

    /**
     * A number of milliseconds since the epoch
     *
     * @return A number of milliseconds since the epoch
     * @see System#currentTimeMillis()
     */
    @Override
    public long currentTime() {
        // Wall-clock time. It jumps when the system clock is changed, so an interval between two
        // readings can be wrong or negative.
        return System.currentTimeMillis();
    }

}
