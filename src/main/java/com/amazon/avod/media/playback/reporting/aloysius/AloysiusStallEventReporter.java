/*
 * Copies a playback restart's cause string and two millisecond times into an immutable Stall event
 * and adds it to the media event queue. The caller decides which restarts count as stalls; this
 * class reports every restart it is handed. initialize and terminate are empty, so
 * reportStallEvent needs no setup first.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Reports the player restarts the config counts as stalls, with their cause and timing.
 */
public class AloysiusStallEventReporter implements MediaEventReporter {
    private final MediaEventQueue mMediaEventQueue;

    public AloysiusStallEventReporter(@Nonnull final MediaEventQueue mediaEventQueue) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
    }

    @Override
    public void initialize() {
    }

    @Override
    public void terminate() {
    }

    /**
     * @param restartEvent the restart, already chosen by the caller as one to report
     */
    public void reportStallEvent(@Nonnull final PlaybackRestartEvent restartEvent) {
        // Gives a named error for a null restart before its fields are read below.
        Preconditions.checkNotNull(restartEvent, "restartEvent");
        // The two times are copied as primitives when the report is made, so later changes to the
        // restart object do not alter the queued event.
        mMediaEventQueue.add(new StallMediaEvent(restartEvent.getTypeString(),
                restartEvent.mRestartTimeMillis, restartEvent.mTimeBeforeRestartMillis));
    }

    /** A stall: why the player restarted, where it resumed and where it stood before. */
    public static class StallMediaEvent implements MediaEvent {
        private final String mCause;
        private final long mRestartTimeMillis;
        private final long mTimeBeforeRestartMillis;

        /**
         * Unlike the other event constructors here, cause is not null-checked, so a null type
         * string from the restart is stored as it is.
         */
        public StallMediaEvent(final String cause, final long restartTimeMillis, final long timeBeforeRestartMillis) {
            mCause = cause;
            mRestartTimeMillis = restartTimeMillis;
            mTimeBeforeRestartMillis = timeBeforeRestartMillis;
        }

        public String getCause() {
            return mCause;
        }

        public long getRestartTimeMillis() {
            return mRestartTimeMillis;
        }

        public long getTimeBeforeRestartMillis() {
            return mTimeBeforeRestartMillis;
        }

        @Nonnull
        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Stall;
        }
    }
}
