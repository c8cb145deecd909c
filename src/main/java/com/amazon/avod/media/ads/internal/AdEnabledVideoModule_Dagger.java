/*
 * Supplies a fresh AdEnabledVideoPlayer per call and hands back the given
 * AdManagerBasedAdPlanFactory as the AdPlanFactory.
 */
package com.amazon.avod.media.ads.internal;

public class AdEnabledVideoModule_Dagger {

    @Deprecated
    public AdEnabledVideoPlayer provideAdEnabledVideoPlayer() {
        return new AdEnabledVideoPlayer();
    }

    public AdPlanFactory provideAdPlanFactory(final AdManagerBasedAdPlanFactory factory) {
        return factory;
    }
}
