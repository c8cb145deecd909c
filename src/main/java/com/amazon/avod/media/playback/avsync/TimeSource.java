package com.amazon.avod.media.playback.avsync;

import java.util.concurrent.TimeUnit;

/**
 * Interface for obtaining the current A/V sync times in a mockable way.
 */
public interface TimeSource {
    /**
     * The time source to use in production code.
     */
    TimeSource DEFAULT_INSTANCE = new TimeSource() {

        @Override
        public long getCurrentRealTimeUs() {
            // Based on System.nanoTime, so readings are only meaningful as differences between two
            // calls, not as wall-clock time.
            return TimeUnit.NANOSECONDS.toMicros(System.nanoTime());
        }

        @Override
        public boolean hasStartedTicking() {
            // The system clock is always running, so this source counts as started at once.
            return true;
        }
    };

    /**
     * @return the system real time in microsecond
     */
    long getCurrentRealTimeUs();

    /**
     * Return true if the time source has started ticking.
     */
    boolean hasStartedTicking();
}
