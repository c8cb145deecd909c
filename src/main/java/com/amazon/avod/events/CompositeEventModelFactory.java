package com.amazon.avod.events;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default implementation of the {@link CompositeEventModelFactory} supplied by the Event Manager. Picks the appropriate
 * {@link EventModelFactory} based on the {@link EventType} of the {@link EventData} to instantiate the resultant
 * {@link Event} object.
 *
 * See {@link EventManager#registerEventType(EventType, EventModelFactory)}
 */
public class CompositeEventModelFactory implements EventModelFactory {

    /**
     * The internal backing map that holds the relationship of EventType to EventModelFactory.
     */
    public final Map<EventType, EventModelFactory> mMap;

    /**
     * The default constructor.
     */
    public CompositeEventModelFactory() {
        // A concurrent map lets registration and lookup happen on different threads without extra
        // locking.
        mMap = new ConcurrentHashMap<EventType, EventModelFactory>();
    }

    public Event createEvent(final EventData eventData) {
        EventModelFactory factory = mMap.get(eventData.getType());
        // The DEPRECATED type is always handled before the registered factories, even if a factory
        // was registered for it.
        if (eventData.getType() == DeprecatedEventType.DEPRECATED) {
            return new DeprecatedEvent(eventData);
        } else if (null == factory) {
            // Unregistered types yield null rather than an exception, so callers must check.
            return null;
        } else {
            return factory.createEvent(eventData);
        }
    }
}
