package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.metrics.aloysius.AloysiusDownloadEventReporter;

/**
 * {@link AloysiusDownloadEventReporter} that reports nothing, for when no download reporter is set up.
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
