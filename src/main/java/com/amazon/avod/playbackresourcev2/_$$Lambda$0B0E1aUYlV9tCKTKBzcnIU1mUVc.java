package com.amazon.avod.playbackresourcev2;

import com.google.common.base.Function;

public final class _$$Lambda$0B0E1aUYlV9tCKTKBzcnIU1mUVc implements Function {
    public final PlaybackResourcesV2.Builder mBuilder;

    public _$$Lambda$0B0E1aUYlV9tCKTKBzcnIU1mUVc(PlaybackResourcesV2.Builder builder) {
        this.mBuilder = builder;
    }

    @Override
    public final Object apply(Object obj) {
        this.mBuilder.mWidevineLicenseResource = (WidevineLicenseV2) obj;
        return this.mBuilder;
    }
}
