package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.TimeSpan;

/**
 * An interface for ads specific interaction reporter.
 */
public interface AloysiusInteractionReporterInterface {

    /**
     * {@link #reportNextEvent} is called when a user hits the next button
     * on a remote control or a device.
     */
    void reportNextEvent();


    /**
     * {@link #reportSeekEvent} is called when a user seeks through ad content.
     */
    void reportSeekEvent(final TimeSpan currentTime, final TimeSpan isNegativeDifference);
}
