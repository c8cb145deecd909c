/*
 * Pings one audit beacon and then writes its VAST event URI to the QA log under AUDIT_PING_URL,
 * both when the ping returns and when it throws AdNetworkException.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.Beacon;
import com.amazon.avod.qahooks.PlaybackQAEvent;
import com.amazon.avod.qahooks.PlaybackQAMetric;
import com.amazon.avod.qahooks.QALog;

import java.util.Locale;

/**
 * Sends an audit beacon ping and reports the result.
 */
public final class AuditBeaconPingTask implements Runnable {

    public final Beacon beacon;

    public AuditBeaconPingTask(final Beacon beaconToPing) {
        this.beacon = beaconToPing;
    }

    @Override
    public final void run() {
        try {
            // Only AdNetworkException is caught; any other exception from the ping leaves run
            // without reaching the QA log.
            beacon.pingEvent();
            final PlaybackQAEvent event = PlaybackQAEvent.AUDIT_PING_SENT;
            QALog.NO_OP_QALOG.addMetric(PlaybackQAMetric.AUDIT_PING_URL, beacon.mVastEvent.mUri).send();
        } catch (final AdNetworkException e) {
            final String message = String.format(Locale.US, "Failure to send audit beacon for %s", beacon.mVastEvent.mUri);
            final PlaybackQAEvent event = PlaybackQAEvent.AUDIT_PING_ERROR;
            // The failure path logs the same AUDIT_PING_URL metric as the success path.
            QALog.NO_OP_QALOG.addMetric(PlaybackQAMetric.AUDIT_PING_URL, beacon.mVastEvent.mUri).send();
        }
    }
}
