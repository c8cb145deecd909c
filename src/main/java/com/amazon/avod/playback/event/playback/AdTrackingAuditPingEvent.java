/*
 * Describes one audit ping sent for a live ad: its URL, consumption id, ad agency type and stream
 * id. The session id is not kept in a field here; it goes to the base event together with the
 * start position.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Posted when an audit ping is sent for a live ad, for the ad identifier report.
 */
public class AdTrackingAuditPingEvent extends PlaybackEvent {
    public final String mAuditPingUrl;
    public final String mConsumptionId;
    public final String mAdAgencyType;
    public final String mStreamId;

    public AdTrackingAuditPingEvent(final TimeSpan startTime, final String auditPingUrl, final String consumptionId, final String adAgencyType, final String sessionId, final String streamId) {
        super(startTime, sessionId);
        mAuditPingUrl = auditPingUrl;
        mConsumptionId = consumptionId;
        mAdAgencyType = adAgencyType;
        mStreamId = streamId;
    }
}
