/*
 * Implements the reporter lifecycle with empty initialize and terminate, so calling them in any
 * order, or more than once, has no effect.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * App-wide Aloysius reporter for remote-control interactions, started with the other app-wide
 * reporters once the network is up. It holds no state of its own.
 */
public class AloysiusRemoteReporter implements MediaEventReporter {
    private final MediaEventQueue mMediaEventQueue;

    public AloysiusRemoteReporter(@Nonnull final MediaEventQueue mediaEventQueue) {
        // Rejects a null queue at construction rather than at first use.
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
    }

    /**
     * Empty, because there is nothing to set up or release.
     */
    @Override
    public void initialize() {
    }

    @Override
    public void terminate() {
    }
}
