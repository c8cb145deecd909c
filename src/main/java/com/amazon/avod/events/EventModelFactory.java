/*
 * Turns one EventData into the Event model used by the rest of the events code.
 */
package com.amazon.avod.events;

/**
 * Builds the {@link Event} for stored or new {@link EventData} of the types it is registered for.
 */
public interface EventModelFactory {
    Event createEvent(EventData eventData);
}
