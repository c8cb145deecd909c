package com.amazon.firecard.utility.clocks;

/**
 * Represents any clock that records time to
 * nanosecond precision. Unlike {@link TimeMillisClock}, it is
 * safe to compare two of these clock's reading but not to
 * derive the true system time (ISO 8601) from it
 *
 */
public final class NanoTimeClock implements Clock {

    /**
     * A number of nanoseconds
     *
     * @return A number of nanoseconds
     * @see System#nanoTime()
     */
    @Override
    public long currentTime() {
        // Only the difference between two readings means anything. The origin is arbitrary and
        // differs between processes.
        return System.nanoTime();
    }

}
