package com.amazon.avod.events.perf;

import com.amazon.avod.perf.DelayedCountersTracker;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks metrics regarding the event manager's activities for profiling. Operates as a singleton
 * holding the listeners that observe queuing activity.
 */
public class EventManagerProfiler {
    /* Constants */
    public static final ImmutableList<String> SUCCESS_TYPES
        = ImmutableList.of("Success");
    public static final ImmutableList<String> FAILURE_TYPES
        = ImmutableList.of("Failure");

    /* Fields */
    /** Tracks counter updates */
    public final DelayedCountersTracker mTracker;
    /** Holds all of the desired event listeners */
    public final Set<EventManagerProfilerListener> mListeners;


    /**
     * Private so instances come only from Holder.
     */
    private EventManagerProfiler() {
        mTracker = new DelayedCountersTracker();
        // HashSet is unordered and not synchronized; a listener added twice is held once.
        mListeners = new HashSet<>();
    }

    /* Singleton holder */
    public static class Holder {
        /**
         * Built when Holder is first loaded, so the JVM's class initialization makes creation lazy
         * and thread-safe.
         */
        public static EventManagerProfiler INSTANCE = new EventManagerProfiler();

        private Holder() {

        }
    }
}
