package com.amazon.avod.media.ads;

import com.amazon.avod.media.TimeSpan;

import java.util.List;

/**
 * Represents the ad plan for a primary content.
 */
public interface AdPlan {
    /**
     * Returns the list of all ad breaks for our primary content.
     *
     * @return the list of all ad breaks for our primary content.
     */
    List<AdBreak> getBreaks();

    /**
     * Returns the total duration of all of the ads in this plan.
     *
     * @return the total duration of all of the ads in this plan.
     */
    TimeSpan getDuration();

    /**
     * Returns whether the ad plan should be played as draper.
     *
     * @return boolean
     */
    boolean isDraper();

    /**
     * Returns whether the ad plan includes an interactive video advertising break.
     *
     * @return boolean
     */
    boolean isAdPlanContainsIva();

    /**
     * Whether the ad remaining time (countdown timer) should be displayed.
     * @return true if the ad remaining time should be displayed.
     */
    boolean showCountdownTimer();

    /**
     * Returns true if ad plan has playable ad breaks otherwise false.
     *
     * @return whether the ad plan has playable ad breaks.
     */
    boolean hasPlayableAds();
}
