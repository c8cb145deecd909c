package com.amazon.avod.playbackclient.presentation;

import com.amazon.avod.util.DLog;

import java.util.Objects;

/**
 * Runnable that turns the media system's video cache on or off. It acts on whatever thread runs
 * it.
 */
public final class _$$Lambda$LimitedInstancePresentationCache$c2ZiuGu9gMU5pnviOdPcpVm9iFw implements Runnable {
    public final LimitedInstancePresentationCache f$0;
    public final boolean f$1;

    public _$$Lambda$LimitedInstancePresentationCache$c2ZiuGu9gMU5pnviOdPcpVm9iFw(LimitedInstancePresentationCache limitedInstancePresentationCache, boolean enabled) {
        this.f$0 = limitedInstancePresentationCache;
        this.f$1 = enabled;
    }

    @Override
    public final void run() {
        LimitedInstancePresentationCache limitedInstancePresentationCache = this.f$0;
        boolean enabled = this.f$1;
        Objects.requireNonNull(limitedInstancePresentationCache);
        // Each toggle is logged at warn level with the new value.
        DLog.warnf("PresentationCache: toggling whispercache enabled: %s", Boolean.valueOf(enabled));
        limitedInstancePresentationCache.mMediaSystem.getVideoCacheManager().setCachingIsEnabled(enabled);
    }
}
