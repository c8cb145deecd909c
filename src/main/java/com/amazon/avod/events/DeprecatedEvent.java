package com.amazon.avod.events;

public class DeprecatedEvent extends AbstractEvent implements Event {

    public DeprecatedEvent(final EventData eventData) {
        // Uses DefaultEventPolicy, so it is stored in the events table like other events.
        super(eventData, new DefaultEventPolicy(0));
    }
}
