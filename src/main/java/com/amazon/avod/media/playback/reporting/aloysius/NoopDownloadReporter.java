/*
 * Overrides the download reporter's initialize, report and terminate with empty bodies, so every
 * download action passed in is ignored and nothing is queued.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.metrics.aloysius.AloysiusDownloadEventReporter;

/**
 * Download reporter used when telemetry reporting is off: download events are dropped.
 */
public class NoopDownloadReporter extends AloysiusDownloadEventReporter {
    @Override
    public void initialize() {
    }

    @Override
    public void reportDownloadEvent(final Action action, final int acquired, final String consumptionId) {
    }

    @Override
    public void terminate() {
    }
}
