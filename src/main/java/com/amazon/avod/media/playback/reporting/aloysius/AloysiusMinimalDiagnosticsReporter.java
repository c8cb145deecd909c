package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Posts minimal diagnostic events to the media event queue.
 */
public class AloysiusMinimalDiagnosticsReporter implements MediaEventReporter {

    /**
     * Holds no other state, so initialize and terminate have nothing to do.
     */
    private final MediaEventQueue mMediaEventQueue;

    /**
     * Constructor.
     *
     * @param mediaEventQueue {@link MediaEventQueue} on which diagnostic events are to be posted.
     */
    public AloysiusMinimalDiagnosticsReporter(@Nonnull final MediaEventQueue mediaEventQueue) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
    }

    @Override
    public void initialize() {
        // Nothing to initialize.
    }

    @Override
    public void terminate() {
        // Nothing to terminate.
    }

    /**
     * Report a diagnostic event.
     *
     * @param diagnosticEvent {@link AloysiusDiagnosticEvent} to report.
     */
    public void reportDiagnosticEvent(final AloysiusDiagnosticEvent diagnosticEvent) {
        // The event is added as given; there is no null check here.
        mMediaEventQueue.add(diagnosticEvent);
    }
}
