/*
 * Adds ad access to a VideoPresentation. One ad event listener is set, while several plan update
 * listeners can be added.
 */
package com.amazon.avod.media.ads;

import com.amazon.avod.media.ads.internal.state.AdPlanUpdateListener;
import com.amazon.avod.media.playback.VideoPresentation;

/**
 * A video presentation that plays ads: its ad plan and the listeners of its ad events.
 */
public interface AdEnabledVideoPresentation extends VideoPresentation {
    void setAdEventListener(AdEnabledVideoEventListener listener);

    AdPlan getAdPlan();

    /**
     * @return whether the listener was added (false when it was already there).
     */
    boolean addAdPlanUpdateListener(AdPlanUpdateListener listener);
}
