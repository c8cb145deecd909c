/*
 * Turns a boolean pre-initialisation result into a Player media event and adds it to the shared
 * media event queue. PlayerMediaEvent is the immutable value that carries the resulting status
 * string.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.model.MediaEvent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Reports facts about the player itself, such as whether a pre-initialised player was ready at
 * launch, as Aloysius player events.
 */
public class AloysiusPlayerReporter {
    private final MediaEventQueue mMediaEventQueue;

    public AloysiusPlayerReporter(@Nonnull final MediaEventQueue mediaEventQueue) {
        // Fails fast at construction with a named NullPointerException, so a report can never
        // reach a null queue.
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
    }

    /**
     * @param wasPreparedAtLaunch whether player pre-initialisation was hit at launch
     */
    public void reportPreinitStatus(final boolean wasPreparedAtLaunch) {
        // Only two strings are produced here: true maps to PreinitHit and false to PreinitMiss.
        // Each call queues a new event, so two calls queue two events.
        mMediaEventQueue.add(new PlayerMediaEvent(wasPreparedAtLaunch ? "PreinitHit" : "PreinitMiss"));
    }

    /** A player event carrying the pre-initialisation status. */
    public static class PlayerMediaEvent implements MediaEvent {
        private final String mPreinitStatus;

        public PlayerMediaEvent(@Nonnull final String preinitStatus) {
            mPreinitStatus = Preconditions.checkNotNull(preinitStatus, "preinitStatus");
        }

        public String getPreinitStatus() {
            return mPreinitStatus;
        }

        @Nonnull
        @Override
        public MediaEventType getMediaEventType() {
            // Every PlayerMediaEvent reports the Player type, whatever its status string.
            return MediaEventType.Player;
        }
    }
}
