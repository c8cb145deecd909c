/*
 * A two-step contract: persistEvent decides storage, and onResponse later handles the answer for
 * the same event.
 */
package com.amazon.avod.events;

/**
 * Decides how an {@link Event} is stored and what happens to it once its request is answered.
 */
public interface EventPolicy {
    /**
     * @return true if the event was stored.
     */
    boolean persistEvent(Event event, EventPersistance persistance);

    /**
     * Receives the same EventPersistance type that persistEvent took, so a policy can act on the
     * store once the response arrives.
     */
    void onResponse(EventResponse response, Event event, EventPersistance persistance);
}
