/*
 * Queued on the clip's executor by sendBeacon after the event type is recorded. It sends one
 * beacon, then reports the quartile to QOS and Aloysius; on a network failure the quartile report
 * is skipped and a failure metric named after the beacon's event type is sent instead.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.Beacon;
import com.amazon.avod.ads.api.Duration;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

// Primary player based ad beacon derives time from primary player playhead
public class PrimaryPlayerBeaconRunnable implements Runnable {
    private final AdManagerBasedAdClip adClip;
    private final VideoPlayer primaryPlayer;
    private final Beacon beacon;
    private final PlaybackEventReporter playbackEventReporter;

    public PrimaryPlayerBeaconRunnable(@Nonnull final AdManagerBasedAdClip adClip,
                                       @Nonnull final VideoPlayer primaryPlayer,
                                       @Nonnull final Beacon beacon,
                                       @Nonnull final PlaybackEventReporter playbackEventReporter) {
        this.adClip = adClip;
        this.primaryPlayer = primaryPlayer;
        this.beacon = beacon;
        this.playbackEventReporter = playbackEventReporter;
    }

    @Override
    public void run() {
        try {
            String consumptionId = null;
            ContentSession contentSession = primaryPlayer.getContentSession();
            if (contentSession != null) {
                consumptionId = contentSession.getConsumptionId();
            }
            // Written into the clip's shared provider, so later sendEvent calls from the clip also
            // use this session's consumption id, including null when there is no session.
            adClip.mConsumptionIdProvider._consumptionId = consumptionId;
            // Use primary player playhead to drive ad clip beacons
            Duration playhead = new Duration(primaryPlayer.getCurrentPosition());
            beacon.sendEvent(playhead, adClip.mMediaUri, consumptionId);
            adClip.reportQuartilesInfoToQos(beacon, playbackEventReporter, primaryPlayer);
        } catch (AdNetworkException e) {
            final String note = String.format("Failure to send timed based beacon for %s", adClip.mAdInfo.getAdId());
            DLog.exceptionf(e, note);
            adClip.sendImpressionFailureQos("AdEvent", beacon.mVastEvent.mEventType.name(),
                    note, playbackEventReporter);
        }
    }
}
