/*
 * A single method, the name that identifies this kind of event.
 */
package com.amazon.avod.events;

/**
 * A kind of {@link Event}; its name is what the events table stores in the Type column.
 */
public interface EventType {
    String getName();
}
