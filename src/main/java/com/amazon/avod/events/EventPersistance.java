package com.amazon.avod.events;

/**
 * Persistance operations for {@link Event}s.
 *
 */
public interface EventPersistance {

}
