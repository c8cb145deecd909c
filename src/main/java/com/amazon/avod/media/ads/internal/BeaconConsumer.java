/*
 * Handles one live-ad tracking beacon for a LiveAdTrackingManager. When the manager's flag is set,
 * it first reports the beacon through reportBeaconEventToAloysius. Unless the beacon is an
 * AloysiusAdBreakStop, it then sends the beacon stamped with the primary player's current position
 * and the content session's consumption id, and reports quartile info. A network failure becomes a
 * LIVE_TEVS_TRACKING_REQUEST_ERROR on the manager.
 */
package com.amazon.avod.media.ads.internal;

import androidx.core.util.Consumer;

import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.Beacon;
import com.amazon.avod.ads.api.Duration;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.ads.AdError;

import java.util.Locale;

public final class BeaconConsumer implements Consumer {
    public final LiveAdTrackingManager manager;
    @Override
    public final void accept(final Object o) {
        final LiveAdTrackingManager manager = this.manager;
        // The raw Consumer accepts any Object, so anything other than a Beacon fails this cast
        // with ClassCastException.
        final Beacon beacon = (Beacon)o;
        try {
            if (manager.mShouldSendAloysiusEventForLiveContent) {
                manager.reportBeaconEventToAloysius(beacon);
            }
            if (beacon.mVastEvent.mEventType != VastTrackingEventType.AloysiusAdBreakStop) {
                final ContentSession contentSession = manager.mAdPlaybackStateMachineContext.getPlaybackSessionContext()
                        .getContentSession();
                // With no content session, the region passed to sendEvent is null.
                final String specificRegion = contentSession != null ? contentSession.getConsumptionId() : null;
                beacon.sendEvent(new Duration(manager.mAdPlaybackStateMachineContext.mPrimaryVideoPlayer.getCurrentPosition())
                    , null, specificRegion);
                // Quartile info is reported only after sendEvent returns; if sendEvent throws,
                // this step is skipped.
                manager.reportQuartilesInfo(beacon);
            }
        }
        catch (final AdNetworkException e) {
            // The message carries the beacon's offset in milliseconds; for example, an offset of
            // 15000 ms gives "Failure to send timed based beacon for 15000".
            manager.reportError(String.format(Locale.US, "Failure to send timed based beacon for %d",
                    Long.valueOf(beacon.getOffset().mDuration.mMilliseconds)), AdError.LIVE_TEVS_TRACKING_REQUEST_ERROR, e);
        }
    }

    public BeaconConsumer(final LiveAdTrackingManager liveAdTrackingManager) {
        this.manager = liveAdTrackingManager;
    }
}
