/*
 * Wraps Thread.sleep for computed waits.
 */
package com.amazon.bolthttp.internal.util;

/**
 * Sleep helper for backoff and connectivity waits.
 */
public final class TimeUtils {
    private TimeUtils() {
    }

    /** Sleeps for the given time; zero or less returns at once. */
    public static void sleep(final long millis) throws InterruptedException {
        // Thread.sleep rejects negative values with IllegalArgumentException, so this guard also
        // covers computed waits below zero.
        if (millis > 0) {
            Thread.sleep(millis);
        }
    }
}
