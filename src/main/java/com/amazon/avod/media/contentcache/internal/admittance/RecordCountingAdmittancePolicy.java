package com.amazon.avod.media.contentcache.internal.admittance;

import com.amazon.avod.download.Downloadable;
import com.amazon.avod.media.contentcache.internal.CacheConfig;
import com.amazon.avod.media.contentcache.internal.CachedContentPersistence;
import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;

/**
 * Sets an upper limit on the number of records to which {@link PrioritizingVideoCacheManager}
 * will be adding content. Note that this counts records, not files, so the actual number of
 * files on disk may be higher than this limit, and these files are not inspected at all
 * by this policy.
 */
public class RecordCountingAdmittancePolicy implements AdmittancePolicy {

    public final CacheConfig mConfig;
    public final CachedContentPersistence mPersistence;

    /**
     * Basic constructor.
     *
     * @param config See {@link CacheConfig}.
     * @param persistence See {@link CachedContentPersistence}.
     */
    public RecordCountingAdmittancePolicy(
            CacheConfig config,
            CachedContentPersistence persistence) {
        // No null checks here, so a null argument only fails when canAdmit runs.
        mConfig = config;
        mPersistence = persistence;
    }

    @Override
    public AdmittancePolicyResult canAdmit(WritableCacheRecord inputRecord) {
        // QUEUED records do not count toward the limit; only records past the queued state do.
        int numRecords = mPersistence.getTotalRecords() - mPersistence.getNumRecordsByState(Downloadable.DownloadableState.QUEUED);
        int maxNumberOfRecords = mConfig.getMaxNumberOfCacheRecords();

        // Strict comparison: with a maximum of 10 and 10 counted records the result is denied, and
        // a maximum of zero or below denies every record.
        return (numRecords < maxNumberOfRecords
                ? AdmittancePolicyResult.ALLOWED
                : AdmittancePolicyResult.DENIED_CACHE_FULL);
    }

}
