package com.amazon.avod.playbackresourcev2;

import com.google.common.base.Function;

public final class _$$Lambda$kVEpRckjozseNXYxU1vqZF920bc implements Function {
    public final PlaybackResourcesV2.Builder mBuilder;

    public _$$Lambda$kVEpRckjozseNXYxU1vqZF920bc(PlaybackResourcesV2.Builder builder) {
        this.mBuilder = builder;
    }

    @Override
    public final Object apply(Object obj) {
        // Sets mPlaybackData on the captured builder and returns that same builder. A null input
        // is stored as is.
        this.mBuilder.mPlaybackData = (PlaybackData) obj;
        return this.mBuilder;
    }
}
