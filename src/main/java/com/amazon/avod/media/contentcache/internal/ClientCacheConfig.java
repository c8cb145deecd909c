package com.amazon.avod.media.contentcache.internal;

/**
 * Bag of config values for feeding a {@link ClientContentCache}.
 */
public class ClientCacheConfig {
    /*
     * Maximum size we allow the actual cache files to become, at which point we should clean 
     * them up until the maximum size is once again satisfied.
     */
    public long mMaxCacheSizeInKb;
}
