package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Per-session Aloysius reporter for timed text, started and stopped with the session's other
 * reporters. It holds no state of its own.
 */
public class AloysiusTimedTextReporter implements MediaEventReporter {
    private final MediaEventQueue mMediaEventQueue;

    public AloysiusTimedTextReporter(@Nonnull final MediaEventQueue mediaEventQueue) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
    }

    @Override
    public void initialize() {
    }

    @Override
    public void terminate() {
    }
}
