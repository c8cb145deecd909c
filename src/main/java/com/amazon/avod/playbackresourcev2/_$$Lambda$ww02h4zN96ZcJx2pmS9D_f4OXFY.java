package com.amazon.avod.playbackresourcev2;

import com.google.common.base.Function;

import java.util.Objects;

public final class _$$Lambda$ww02h4zN96ZcJx2pmS9D_f4OXFY implements Function {
    public final PlaybackResourcesV2.Builder mBuilder;

    public _$$Lambda$ww02h4zN96ZcJx2pmS9D_f4OXFY(PlaybackResourcesV2.Builder builder) {
        this.mBuilder = builder;
    }

    @Override
    public final Object apply(Object obj) {
        PlaybackResourcesV2.Builder builder = this.mBuilder;
        XRayFragmentBaseV2 xRayFragmentBaseV2 = (XRayFragmentBaseV2) obj;
        // Unlike the other builder setters, a null input throws NullPointerException here. The
        // check runs before the assignment, so mXrayMetadata stays unchanged.
        Objects.requireNonNull(builder);
        Objects.requireNonNull(xRayFragmentBaseV2);
        builder.mXrayMetadata = xRayFragmentBaseV2;
        return builder;
    }
}
