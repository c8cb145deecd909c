/*
 * Runs on EventManager's queueing executor. It waits until initialize has completed, then drops
 * any event whose token key has been invalidated. Otherwise it stores the event through its
 * policy, increments a per-type success or failure counter in the profiler's tracker, and tells
 * every registered profiler listener whether queueing succeeded.
 */
package com.amazon.avod.events;

import com.amazon.avod.events.perf.EventManagerProfiler;
import com.amazon.avod.events.perf.EventManagerProfilerListener;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.perf.DelayedCounter;
import com.amazon.avod.perf.DelayedCountersTracker;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

/**
 * Handles queueing the provided {@link Event} on the dedicated queueing thread.
 */
public class QueueEventRunnable implements Runnable {

    /**
     * The containing {@link EventManager} instance.
     */
    private final EventManager eventManager;

    /**
     * An {@link Event} to queue.
     */
    private final Event event;

    public QueueEventRunnable(final EventManager eventManager, final Event event) {
        this.eventManager = eventManager;
        this.event = event;
    }

    @Override
    public void run() {
        // The thread should only queue an event if the EventManager has initialized.
        eventManager.mInitializationLatch.waitOnInitializationUninterruptibly();

        // Events with no token key are never discarded here. deleteAndInvalidateEvents adds a key
        // to mInvalidatedTokenKeys before deleting its stored rows, so later events of that key
        // stop here instead of being stored again.
        TokenKey tokenKey = event.getTokenKey();
        if (tokenKey != null && eventManager.mInvalidatedTokenKeys.containsKey(tokenKey)) {
            DLog.warnf("EventManger: Discarding request to queue event because it is restricted. %s event %s (id = %s)",
                    event.getType(), event.getName(), event.getId());
        } else {
            boolean queued = event.queue(eventManager.mEventPersistence);
            // Record the count for logging/metrics.
            EventManagerProfiler profiler = eventManager.mProfiler;
            // There is one counter per event type and outcome; for example, a QOS event stored
            // successfully counts under "EventManager-Queued-QOS" with SUCCESS_TYPES.
            String counterName = "EventManager-Queued-" + event.getType().getName();
            ImmutableList<String> types = queued
                    ? EventManagerProfiler.SUCCESS_TYPES
                    : EventManagerProfiler.FAILURE_TYPES;
            DelayedCountersTracker tracker = profiler.mTracker;
            DelayedCounter counter;
            // Lookup and insert happen under the map's lock so that two threads cannot create
            // separate counters for the same key; the increment is atomic and runs after the lock
            // is released.
            synchronized (tracker.mMap) {
                DelayedCountersTracker.CounterKey key = new DelayedCountersTracker.CounterKey(counterName, types);
                counter = tracker.mMap.get(key);
                if (counter == null) {
                    counter = new DelayedCounter(counterName, types);
                    tracker.mMap.put(key, counter);
                }
            }
            counter.mAtomicLong.addAndGet(1);
            if (!queued) {
                DLog.warnf("%s %s", counterName, types);
            }

            ImmutableSet<EventManagerProfilerListener> listeners;
            // Listeners are copied under the lock and called outside it, so each call runs without
            // holding the lock, and changes to the set during the calls do not affect this loop.
            synchronized (profiler.mListeners) {
                listeners = ImmutableSet.copyOf(profiler.mListeners);
            }
            for (EventManagerProfilerListener listener : listeners) {
                listener.onEventQueued(event, queued);
            }
        }
    }

}
