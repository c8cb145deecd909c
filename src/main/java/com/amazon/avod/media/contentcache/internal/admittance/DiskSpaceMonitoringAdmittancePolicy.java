/*
 * Decides whether another record may enter the cache by checking two limits in order. First it
 * compares the total recorded cache size with a maximum, then the free disk space with a minimum.
 * The first limit that fails decides the result, so a full cache is reported even when the disk is
 * also low. Only the persisted totals and the file system are read.
 */
package com.amazon.avod.media.contentcache.internal.admittance;

import com.amazon.avod.media.contentcache.internal.CacheConfig;
import com.amazon.avod.media.contentcache.internal.CachedContentPersistence;
import com.amazon.avod.media.contentcache.internal.ClientCacheConfig;
import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;

/**
 *This policy denies admittance if the total size of records in the cache exceeds the maximum cache size
 * specified by config, or if the remaining disk space is less than the minimum free space specified by config.
 */
public class DiskSpaceMonitoringAdmittancePolicy implements AdmittancePolicy {

    public final CacheConfig mConfig;
    public final CachedContentPersistence mPersistence;
    public final FileSystem mFileSystem;
    public final ClientCacheConfig mClientCacheConfig;

    public DiskSpaceMonitoringAdmittancePolicy(final CacheConfig config,
                                               final CachedContentPersistence persistence,
                                               final FileSystem fileSystem,
                                               final ClientCacheConfig clientCacheConfig) {
        // Checks each dependency at construction, so a missing one fails there with a
        // NullPointerException naming it, not later inside canAdmit.
        mConfig = Preconditions.checkNotNull(config, "config");
        mPersistence = Preconditions.checkNotNull(persistence, "persistence");
        mFileSystem = Preconditions.checkNotNull(fileSystem, "fileSystem");
        mClientCacheConfig = Preconditions.checkNotNull(clientCacheConfig, "ClientCacheConfig");
    }

    @Override
    public AdmittancePolicyResult canAdmit(WritableCacheRecord inputRecord) {
        long currentCacheSizeInKb = mPersistence.getTotalCacheFilesizeKb();
        long maxAllowedCacheSizeInKb = mClientCacheConfig.mMaxCacheSizeInKb;

        // A zero or negative client limit falls back to the megabyte limit from CacheConfig,
        // converted to kilobytes.
        if (maxAllowedCacheSizeInKb <= 0) {
            maxAllowedCacheSizeInKb = (long) DataUnit.MEGABYTES.toKiloBytes(mConfig.mMaxCacheSizeMB.getValue().longValue());
        }
        // The test is strictly greater, so a cache at exactly its limit, such as 512000 of 512000
        // KB, is still admitted.
        if (currentCacheSizeInKb > maxAllowedCacheSizeInKb) {
            DLog.logf("Cannot admit; cache is at %s/%s KB", currentCacheSizeInKb, maxAllowedCacheSizeInKb);
            return AdmittancePolicyResult.DENIED_CACHE_FULL;
        }

        final long freeSpaceBytes = mFileSystem.getRemainingDiskSpaceInBytes();
        final long configFreeSpaceBytes = DataUnit.MEGABYTES.toBytes(mConfig.mMinFreeSpaceMB.getValue().longValue());
        // Likewise, a disk with exactly the configured minimum free is admitted. Only a shortfall,
        // such as 90 MB free against 100 MB required, is denied.
        if (configFreeSpaceBytes > freeSpaceBytes) {
            DLog.logf("Cannot admit; disk free space is at %s/%s bytes", freeSpaceBytes, configFreeSpaceBytes);
            return AdmittancePolicyResult.DENIED_DISK_FULL;
        }

        return AdmittancePolicyResult.ALLOWED;
    }
}
