/*
 * Groups the cache pivot enums for timed operations, state readings and eviction reasons; each
 * eviction reason also carries a camel-case QoS subtype.
 */
package com.amazon.avod.pmet;

/**
 * Pivots of the player cache timers; each is reported by its name().
 */
public final class WhisperCacheMetrics {
    /** Cache operations whose duration is timed. */
    public enum CacheOperation {
        PREINIT,
        CONTENT_CACHE
    }

    /** Cache state readings. */
    public enum CacheStatus {
        RECORD_COUNT,
        SIZE_ON_DISK
    }

    /** Why a cached title was evicted. */
    public enum CacheEviction {
        /**
         * Each reason has two spellings: name(), such as TTL_EXPIRE, for the pivot, and
         * mQosString, such as TtlExpire, for the QoS event. A new constant needs both.
         */
        TTL_EXPIRE("TtlExpire"),
        CACHE_FULL("CacheFull"),
        LICENSE_ERROR("LicenseError"),
        CONTENT_REPUBLISHED("ContentRepublished"),
        LIVE_ORIGIN_FAILOVER("LiveOriginFailover");

        /** Subtype of the QoS cache event that reports this eviction. */
        public final String mQosString;

        CacheEviction(final String qosString) {
            mQosString = qosString;
        }
    }

    /**
     * The constructor is private because the class is only a holder for the enums.
     */
    private WhisperCacheMetrics() {
    }
}
