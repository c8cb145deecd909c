/*
 * An event made of child event data read back from an event persistence store.
 */
package com.amazon.avod.events.batch;

import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;

import java.util.List;

public interface BatchedEvent extends Event {
    List<EventData> getChildEvents(EventPersistance persistance);
    /**
     * Same as getChildEvents, but limited to children that have not expired.
     */
    List<EventData> getUnexpiredChildEvents(EventPersistance persistance);
}
