package com.amazon.avod.media.contentcache.internal.admittance;

/**
 * Used to indicate the result of calling {@link AdmittancePolicy#canAdmit(WritableCacheRecord)}.
 */
public enum AdmittancePolicyResult {
    /**
     * The policy admits the {@link WritableCacheRecord}.
     */
    ALLOWED,

    /**
     * The policy declines to admit the {@link WritableCacheRecord} because
     * caching is not permitted at this time for it.
     */
    DENIED_CACHING_NOT_PERMITTED,

    /**
     * The policy declines to admit the {@link WritableCacheRecord} because local
     * cache size limits have been reached.
     */
    DENIED_CACHE_FULL,

    /**
     * The policy declines to admit the {@link WritableCacheRecord} because local
     * disk space has been reached.
     */
    DENIED_DISK_FULL,

    /**
     * The policy declines to admit the {@link WritableCacheRecord} because it has been deferred.
     */
    DENIED_DEFERRED;
}
