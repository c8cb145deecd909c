package com.amazon.avod.playbackresourcev2;

import com.amazon.atvplaybackresource.SyeUrlResponse;
import com.google.common.base.Function;

public final class _$$Lambda$J6JIS2asgmoPYXwmsuiGf0MjP1U implements Function {
    public final PlaybackResourcesV2.Builder mBuilder;

    public _$$Lambda$J6JIS2asgmoPYXwmsuiGf0MjP1U(PlaybackResourcesV2.Builder builder) {
        this.mBuilder = builder;
    }

    @Override
    public final Object apply(Object obj) {
        // Writes onto the captured builder and hands back that same instance. A null response is
        // stored as null.
        this.mBuilder.mSyeUrlResponse = (SyeUrlResponse) obj;
        return this.mBuilder;
    }
}
