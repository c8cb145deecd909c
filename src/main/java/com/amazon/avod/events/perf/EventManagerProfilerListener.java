package com.amazon.avod.events.perf;

import com.amazon.avod.events.Event;

/**
 * Provides the necessary method for clients of the event manager 
 * to be able to listen for activity related to queuing events.
 */
public interface EventManagerProfilerListener {
    /** An event has been queued by the event manager */
    public void onEventQueued(final Event event, final boolean wasSuccessful);
}
