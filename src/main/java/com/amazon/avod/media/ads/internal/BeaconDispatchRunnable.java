/*
 * Records a beacon's event type on the clip and logs it on the running thread, then queues the
 * actual send as a TimedBeaconRunnable on the clip's executor, carrying the consumption id fixed
 * at construction.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.ads.api.Beacon;
import com.amazon.avod.util.DLog;

public class BeaconDispatchRunnable implements Runnable {
    private final AdManagerBasedAdClip adClip;
    private final Beacon beacon;
    private final String consumptionId;

    public BeaconDispatchRunnable(final AdManagerBasedAdClip adClip, final Beacon beacon, final String consumptionId) {
        this.adClip = adClip;
        this.beacon = beacon;
        this.consumptionId = consumptionId;
    }

    @Override
    public void run() {
        DLog.logf("Sending VAST event(%s) for ad(%s)",
                beacon.mVastEvent.mEventType, adClip.mAdInfo.getAdId());
        adClip.mBeaconList.add(beacon.mVastEvent.mEventType);
        adClip.mExecutor.execute(new TimedBeaconRunnable(adClip, beacon, consumptionId));
    }
}
