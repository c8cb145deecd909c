/*
 * Sends one beacon timed by the ad clip's own player, then reports the quartile through the clip's
 * reporter. Queued by BeaconDispatchRunnable, it uses the consumption id given at construction
 * rather than the clip's shared provider.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.Beacon;
import com.amazon.avod.util.DLog;

import java.util.Locale;

public class TimedBeaconRunnable implements Runnable {
    private final Beacon beacon;
    private final String consumptionId;
    private final AdManagerBasedAdClip adClip;

    public TimedBeaconRunnable(final AdManagerBasedAdClip adClip, final Beacon beacon, final String consumptionId) {
        this.adClip = adClip;
        this.beacon = beacon;
        this.consumptionId = consumptionId;
    }

    @Override
    public void run() {
        try {
            // The ad clip's playhead is 0 when no presentation exists, and the QOS report runs
            // only if the send succeeds.
            beacon.sendEvent(adClip.getPlayHead(), adClip.mMediaUri, consumptionId);
            adClip.reportQuartilesInfoToQos(beacon, adClip.mReporter, adClip.getPlayer());
        } catch (AdNetworkException e) {
            final String note = String.format(Locale.US, "Failure to send timed based beacon for %s", adClip.mAdInfo.getAdId());
            DLog.exceptionf(e, note);
            adClip.sendImpressionFailureQos("AdEvent", beacon.mVastEvent.mEventType.name(),
                    note, adClip.mReporter);
        }
    }
}
