package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.playback.event.playback.AdTrackingAuditPingEvent;

/**
 * An interface for ads specific event reporters.
 */
public interface AloysiusAdIdentifierReporter extends MediaEventReporter {
    /**
     * Same contract as MediaEventReporter.initialize, declared here next to the ad-specific
     * callback.
     */
    @Override
    public void initialize();

    /**
     * Same contract as MediaEventReporter.terminate. No ad tracking audit pings are expected after
     * this call.
     */
    @Override
    public void terminate();

    /**
     * {@link AloysiusAdIdentifierReporter#onAdTrackingAuditPingEvent} reporting aggregated metrics related to Ad
     * tracking audit ping events :
     * ReportAdTrackingAuditPingPercentage ->   implies the percentage of received tracking audit ping event.
     *
     * @param avAdTrackingAuditPingEvent - event containing the percentage of ping audit sent
     */
    void onAdTrackingAuditPingEvent(final AdTrackingAuditPingEvent avAdTrackingAuditPingEvent);
}
