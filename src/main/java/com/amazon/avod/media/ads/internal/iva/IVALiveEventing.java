package com.amazon.avod.media.ads.internal.iva;

import com.amazon.avod.playback.config.IVAServerConfig;

/**
 * Holds the state used to throttle media time updates posted to the current creative.
 */
public class IVALiveEventing {
    public final long mIvaLiveTimeUpdateInMs;
    /**
     * Raw position in ms of the last posted update; zero before any post.
     */
    public long mLastIvaTimeUpdateInMs;

    public IVALiveEventing() {
        mIvaLiveTimeUpdateInMs = IVAServerConfig.SingletonHolder.INSTANCE.mPostMediaTimeUpdateFrequencyInMs.getValue().longValue();
        mLastIvaTimeUpdateInMs = 0;
    }
}
