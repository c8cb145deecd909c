/*
 * Carries a fetched ad plan to session listeners.
 */
package com.amazon.avod.playback.event;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdPlan;

/**
 * Posted when the ad plan of the session was fetched.
 */
public class AdPlanFetchedEvent extends PlaybackEvent {
    public final AdPlan mAdPlan;

    public AdPlanFetchedEvent(final AdPlan adPlan) {
        // Not tied to a position or session: the event time is zero and the session id is null.
        super(TimeSpan.ZERO, null);
        mAdPlan = adPlan;
    }
}
