package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.base.Supplier;

/**
 * This Supplier asks the cache manager of the given PreparePlaybackSession about the given video
 * specification on each get, passing true.
 */
public final class _$$Lambda$PreparePlaybackSession$GlBGkfp_qO8QFBtEuGUwzeJsXpI implements Supplier {
    public final PreparePlaybackSession f$0;
    public final VideoSpecification f$1;

    public _$$Lambda$PreparePlaybackSession$GlBGkfp_qO8QFBtEuGUwzeJsXpI(final PreparePlaybackSession preparePlaybackSession, final VideoSpecification videoSpecification) {
        this.f$0 = preparePlaybackSession;
        this.f$1 = videoSpecification;
    }

    public final Object get() {
        return this.f$0.mPlaybackSessionResources.getCacheManager().queryFor(this.f$1, true);
    }
}
