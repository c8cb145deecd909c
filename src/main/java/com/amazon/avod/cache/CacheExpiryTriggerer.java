package com.amazon.avod.cache;

import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class CacheExpiryTriggerer {
    public static class TriggerableExpiryEventMap<T> {
        /**
         * Listeners are held by weak reference, so registering an object does not by itself keep
         * it alive.
         */
        public final SetMultimap<TriggerableExpiryEvent, WeakReference<T>> mEventListenerMap;
        public final ReferenceQueue<T> mReferenceQueue;

        public TriggerableExpiryEventMap() {
            // The synchronized wrapper makes single calls thread-safe, but iterating over its
            // views requires holding the map's lock.
            mEventListenerMap = Multimaps.synchronizedSetMultimap(HashMultimap.create());
            mReferenceQueue = new ReferenceQueue<>();
        }
    }

    public final Supplier<TriggerableExpiryEventMap<Object>> mCacheStalenessTrackerMap;
    public final Supplier<TriggerableExpiryEventMap<Object>> mCacheExpiryListenerMap;

    public CacheExpiryTriggerer() {
        // Each memoized supplier builds its map on the first get and returns that same map on
        // every later get.
        mCacheStalenessTrackerMap = Suppliers.memoize(TriggerableExpiryEventMap::new);
        mCacheExpiryListenerMap = Suppliers.memoize(TriggerableExpiryEventMap::new);

        new InitializationLatch(this);
    }
}
