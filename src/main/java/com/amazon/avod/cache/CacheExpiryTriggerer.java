/*
 * Sends cache expiry events to objects registered per event, using two weak registries: staleness
 * trackers and expiry listeners. Each registry maps an event to weak references and is built on
 * its first use. Triggering handles trackers before listeners. It copies the live objects under
 * the map lock, drops references that were cleared, and then calls the callbacks outside the lock.
 */
package com.amazon.avod.cache;

import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CacheExpiryTriggerer {
    /**
     * A cache or staleness tracker told of the expiry events it is registered for.
     */
    public interface Listener {
        void onExpiryEvent(TriggerableExpiryEvent event);
    }

    public static class TriggerableExpiryEventMap<T> {
        public final SetMultimap<TriggerableExpiryEvent, WeakReference<T>> mEventListenerMap;
        public final ReferenceQueue<T> mReferenceQueue;

        public TriggerableExpiryEventMap() {
            // The synchronized wrapper guards single calls only, so iteration must still hold the
            // map's own lock, as triggerExpiryEvents does.
            mEventListenerMap = Multimaps.synchronizedSetMultimap(HashMultimap.create());
            mReferenceQueue = new ReferenceQueue<>();
        }
    }

    public final Supplier<TriggerableExpiryEventMap<Object>> mCacheStalenessTrackerMap;
    public final Supplier<TriggerableExpiryEventMap<Object>> mCacheExpiryListenerMap;

    public CacheExpiryTriggerer() {
        // Memoized, so each map is built on the first get and the same instance is returned after
        // that.
        mCacheStalenessTrackerMap = Suppliers.memoize(TriggerableExpiryEventMap::new);
        mCacheExpiryListenerMap = Suppliers.memoize(TriggerableExpiryEventMap::new);

        new InitializationLatch(this);
    }

    /**
     * Tells the live staleness trackers, then the live expiry listeners, registered for the event;
     * entries whose object was collected are dropped.
     */
    public void triggerExpiryEvents(final TriggerableExpiryEvent event) {
        for (final TriggerableExpiryEventMap<Object> map : ImmutableList.of(mCacheStalenessTrackerMap.get(),
                mCacheExpiryListenerMap.get())) {
            final List<Object> listeners = new ArrayList<>();
            synchronized (map.mEventListenerMap) {
                // get returns a live view for this event, so removing through its iterator also
                // removes the cleared entry from the map.
                final Iterator<WeakReference<Object>> references = map.mEventListenerMap.get(event).iterator();
                while (references.hasNext()) {
                    final Object listener = references.next().get();
                    if (listener == null) {
                        references.remove();
                    } else {
                        listeners.add(listener);
                    }
                }
            }
            // Callbacks run after the lock is released, so no callback holds the map lock and the
            // copied list is unaffected if the map changes.
            for (final Object listener : listeners) {
                // Registered objects that do not implement Listener stay in the map but receive
                // nothing.
                if (listener instanceof Listener) {
                    ((Listener) listener).onExpiryEvent(event);
                }
            }
        }
    }
}
