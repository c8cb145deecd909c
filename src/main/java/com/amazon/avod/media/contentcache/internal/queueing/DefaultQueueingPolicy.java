/*
 * Holds only the CacheConfig passed to its constructor, in a public final field set once.
 */
package com.amazon.avod.media.contentcache.internal.queueing;

import com.amazon.avod.media.contentcache.internal.CacheConfig;

/** Default Queueing policy. */
public class DefaultQueueingPolicy {
    public final CacheConfig mConfig;

    public DefaultQueueingPolicy(final CacheConfig config) {
        mConfig = config;
    }
}
