/*
 * Admits records that are not deferrable straight away. For deferrable ones it reads the jitter
 * config's next execution time and admitted count, and each admission raises that shared count.
 */
package com.amazon.avod.media.contentcache.internal.admittance;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.internal.JitterCacheConfig;
import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;
import com.google.common.base.Preconditions;

/**
 * Spreads deferrable (background) cache requests over time: such a record is deferred until the
 * randomly delayed execution that the cache manager schedules has come, and after that only a
 * configured number of them are admitted before the next delay.
 */
public class BackgroundCacheRequestAdmittancePolicy implements AdmittancePolicy {
    public final JitterCacheConfig mConfig;

    public BackgroundCacheRequestAdmittancePolicy(final JitterCacheConfig config) {
        mConfig = Preconditions.checkNotNull(config, "config");
    }

    @Override
    public AdmittancePolicyResult canAdmit(final WritableCacheRecord nodeToCache) {
        if (!nodeToCache.mIsDeferrable) {
            return AdmittancePolicyResult.ALLOWED;
        }
        final TimeSpan nextExecution = mConfig.mNextScheduledExecution;
        final int count = mConfig.getBackgroundCacheRequestCount();
        // Deferred while no execution is scheduled, while that time is still in the future, or
        // once the cap is reached. With the default cap of 5, counts 0 to 4 are admitted and the
        // sixth request waits until the count is set back.
        if (nextExecution == null || TimeSpan.now().mTimeNanoSeconds < nextExecution.mTimeNanoSeconds
                || count >= mConfig.mMaxBackgroundCacheRequestsPerDelay.getValue()) {
            return AdmittancePolicyResult.DENIED_DEFERRED;
        }
        // Each admission uses up one slot of the cap.
        mConfig.setBackgroundCacheRequestCount(count + 1);
        return AdmittancePolicyResult.ALLOWED;
    }
}
