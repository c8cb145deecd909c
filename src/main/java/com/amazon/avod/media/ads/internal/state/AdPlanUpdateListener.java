/*
 * Callback pair for ad plan changes. The shared playback context calls onPlanUpdated with the plan
 * it has just stored.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.media.ads.AdPlan;

/**
 * Told when the ad plan of a playback changes.
 */
public interface AdPlanUpdateListener {
    void onPlanUpdated(AdPlan plan);

    /**
     * Called when the timeline of breaks and clips changed without a new plan.
     */
    void onTimelineUpdated();
}
