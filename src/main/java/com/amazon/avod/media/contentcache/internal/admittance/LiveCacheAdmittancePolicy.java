/*
 * Looks only at live-cache records and compares their title with the title the live cache has
 * prepared. The prepared title is read while holding the live cache's mutex.
 */
package com.amazon.avod.media.contentcache.internal.admittance;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.media.contentcache.internal.LiveCache;
import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;
import com.google.common.base.Preconditions;

/**
 * Refuses to cache a live title while that title is being prepared or played, since the live
 * cache would turn its session away anyway.
 */
public class LiveCacheAdmittancePolicy implements AdmittancePolicy {
    public final LiveCache mLiveCache;

    public LiveCacheAdmittancePolicy(final LiveCache liveCache) {
        mLiveCache = Preconditions.checkNotNull(liveCache, "liveCache");
    }

    @Override
    public AdmittancePolicyResult canAdmit(final WritableCacheRecord nodeToCache) {
        // Records of any other session type pass untouched.
        if (nodeToCache.getSessionType() != ContentSessionType.LIVE_CACHE) {
            return AdmittancePolicyResult.ALLOWED;
        }
        synchronized (mLiveCache.mMutex) {
            // If the prepared title is null, equals returns false and the record is admitted.
            return nodeToCache.mSpecification.mTitleId.equals(mLiveCache.mPreparedTitleId)
                    ? AdmittancePolicyResult.DENIED_CACHING_NOT_PERMITTED
                    : AdmittancePolicyResult.ALLOWED;
        }
    }
}
