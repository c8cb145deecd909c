package com.amazon.avod.playbackresourcev2;

import com.google.common.base.Function;

public final class _$$Lambda$My91_HI9D8GkPnRJ1_KCSkIZ3Vw implements Function {
    public final PlaybackResourcesV2.Builder mBuilder;

    public _$$Lambda$My91_HI9D8GkPnRJ1_KCSkIZ3Vw(PlaybackResourcesV2.Builder builder) {
        this.mBuilder = builder;
    }

    @Override
    public final Object apply(Object obj) {
        // Stores the license on the captured builder and returns that same builder. A null input
        // is stored as null.
        this.mBuilder.mPlayReadyLicense = (PlayReadyLicenseV2) obj;
        return this.mBuilder;
    }
}
