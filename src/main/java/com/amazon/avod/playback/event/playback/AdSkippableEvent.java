/*
 * Signals that an ad can now be skipped and passes the player times in a SkipInfo holder. The
 * constructor insists on a non-null holder, so listeners can read mSkipInfo without a null check.
 */
package com.amazon.avod.playback.event.playback;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Posted when an ad clip becomes skippable, with the player times the skip is measured against.
 */
public class AdSkippableEvent {
    public final SkipInfo mSkipInfo;

    public AdSkippableEvent(@Nonnull final SkipInfo skipInfo) {
        // Throws NullPointerException with the argument name when skipInfo is null.
        mSkipInfo = Preconditions.checkNotNull(skipInfo, "skipInfo");
    }

    /**
     * The chapter start, current and start times of the player, in seconds.
     */
    public static class SkipInfo {
        /**
         * All three times are doubles in seconds, so fractional positions such as 125.5 are kept
         * exactly as given.
         */
        public final double playerChapterStartInSeconds;
        public final double playerCurrentTimeInSeconds;
        public final double playerStartTimeInSeconds;

        public SkipInfo(final double playerChapterStartInSeconds, final double playerCurrentTimeInSeconds,
                final double playerStartTimeInSeconds) {
            this.playerChapterStartInSeconds = playerChapterStartInSeconds;
            this.playerCurrentTimeInSeconds = playerCurrentTimeInSeconds;
            this.playerStartTimeInSeconds = playerStartTimeInSeconds;
        }
    }
}
