package com.amazon.avod.playbackresourcev2;

import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.google.common.base.Function;

public final class _$$Lambda$n_7KP6Ov1avzyZYBdgLz7R0_rTc implements Function {
    public final PlaybackResourcesV2.Builder mBuilder;

    public _$$Lambda$n_7KP6Ov1avzyZYBdgLz7R0_rTc(PlaybackResourcesV2.Builder builder) {
        this.mBuilder = builder;
    }

    @Override
    public final Object apply(Object obj) {
        // Fills mRapidRecapUrls, not mAudioVideoUrls, although both hold AudioVideoUrls. Returns
        // the same captured builder.
        this.mBuilder.mRapidRecapUrls = (AudioVideoUrls) obj;
        return this.mBuilder;
    }
}
