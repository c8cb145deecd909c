/*
 * Reports the downloaded time range and remaining size of a title, with times in nanoseconds and
 * sizes in bytes.
 */
package com.amazon.avod.content;

/**
 * What of a title is on the device: the downloaded time range and the bytes still to download.
 */
public interface LocalContentState {
    long getRemainingNeededSizeInBytes();

    long getTotalNeededSizeInBytes();

    long getFirstAvailableTimeInNanos();

    long getLastAvailableTimeInNanos();

    /**
     * Takes the current position in nanoseconds, in the same units as the available times.
     */
    long getDownloadedTimeAfterPositionInNanos(long currentPositionNanos);

    boolean isFullyDownloadedFromNanos(long startTime);
}
