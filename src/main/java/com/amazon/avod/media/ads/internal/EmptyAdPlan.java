/*
 * Stateless AdPlan singleton that reports no breaks, zero duration and false for every flag,
 * giving a non-null plan with nothing in it.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdPlan;

import java.util.Collections;
import java.util.List;

/**
 * A placeholder AdPlan containing no {@link AdBreak}s.
 */
public class EmptyAdPlan implements AdPlan {

    public static final EmptyAdPlan INSTANCE = new EmptyAdPlan();

    private EmptyAdPlan() {
        // Singleton
    }

    @Override
    public List<AdBreak> getBreaks() {
        // The list is immutable, so callers cannot add breaks to it.
        return Collections.emptyList();
    }

    @Override
    public TimeSpan getDuration() {
        return TimeSpan.ZERO;
    }

    @Override
    public boolean showCountdownTimer() {
        return false;
    }

    @Override
    public boolean hasPlayableAds() {
        return false;
    }

    @Override
    public boolean isDraper() {
        return false;
    }

    @Override
    public boolean isAdPlanContainsIva() {
        return false;
    }
}
