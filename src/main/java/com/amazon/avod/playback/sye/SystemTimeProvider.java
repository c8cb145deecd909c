/*
 * Wraps System.currentTimeMillis in an instance method that can be overridden, so a subclass can
 * supply another clock.
 */
package com.amazon.avod.playback.sye;

/**
 * Gives the wall-clock time to the live player and its timeline.
 */
public class SystemTimeProvider {
    /**
     * @return the current time in milliseconds since the epoch.
     */
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
