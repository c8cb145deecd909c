package com.amazon.avod.playbackresourcev2;

import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.google.common.base.Function;

public final class _$$Lambda$Agzuw88ZiGsLM3ex8DwdxKKo9Ug implements Function {
    public final PlaybackResourcesV2.Builder mBuilder;

    public _$$Lambda$Agzuw88ZiGsLM3ex8DwdxKKo9Ug(PlaybackResourcesV2.Builder builder) {
        this.mBuilder = builder;
    }

    @Override
    public final Object apply(Object obj) {
        // Returns the captured builder itself, so every call changes one shared builder. A null
        // input sets mAudioVideoUrls to null.
        this.mBuilder.mAudioVideoUrls = (AudioVideoUrls) obj;
        return this.mBuilder;
    }
}
