package com.amazon.avod.content.readytowatch;

/**
 * The result of the check against what is currently downloaded and the state of the network
 */
public class ReadyToWatchResult {
    /**
     * Zero when ready. Otherwise, the estimated nanoseconds still needed before playback can start
     * or resume.
     */
    public final long mTimeUntilReadyToWatchInNanoseconds;

    /**
     * Create a new status
     *
     * @param timeUntilReadyToWatchInNanoseconds The amount of time Nanoseconds left to download until content
     *        is ready to watch
     */
    public ReadyToWatchResult(final long timeUntilReadyToWatchInNanoseconds,
                               final long mCurrentTotalDownloadTimeInNanoseconds) {
        this.mTimeUntilReadyToWatchInNanoseconds = timeUntilReadyToWatchInNanoseconds;
    }

    /**
     * Indicates whether the content is ready to watch
     *
     * @return true if ready to watch (enough is downloaded), otherwise false
     */
    public boolean isReadyToWatch() {
        // Only an exact zero counts as ready. Even one remaining nanosecond means not ready.
        return this.mTimeUntilReadyToWatchInNanoseconds == 0;
    }
}
