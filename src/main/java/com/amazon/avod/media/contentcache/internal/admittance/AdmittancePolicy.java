package com.amazon.avod.media.contentcache.internal.admittance;

import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;

/**
 * An admittance policy that can be used to determine if the given request can be admitted for the
 * cache or not.
 */
public interface AdmittancePolicy {
    /**
     * Checks if a given request can be admitted to the cache, taking into account the current
     * system state and
     * resources available to the cache.
     * @param nodeToCache
     *            {@link WritableCacheRecord} that represents the content to be cached.
     * @return {@link AdmittancePolicyResult} indicating whether the request can be admitted to the
     *         cache
     *         or not.
     */
    AdmittancePolicyResult canAdmit(WritableCacheRecord nodeToCache);
}
