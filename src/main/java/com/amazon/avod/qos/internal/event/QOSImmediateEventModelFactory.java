package com.amazon.avod.qos.internal.event;

import com.amazon.avod.events.DefaultEventPolicy;
import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventModelFactory;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.qos.internal.QOSEventConfig;

import javax.annotation.Nonnull;

/**
 * Creates QOSEvents to be sent immediately.
 */
public class QOSImmediateEventModelFactory implements EventModelFactory {
    public final QOSEventConfig mEventConfig;
    public final EventPolicy mImmediateEventPolicy;
    /**
     * Uses a DefaultEventPolicy rather than a BatchedEventPolicy, with the configured retry limit.
     */
    public QOSImmediateEventModelFactory() {
        mEventConfig = QOSEventConfig.INSTANCE;
        mImmediateEventPolicy = new DefaultEventPolicy(mEventConfig.getMaxRetries());
    }

    /**
     * Builds a QOSImmediateEvent.
     * @param eventData payload for the event object
     * @return a newly created QOSImmediateEvent
     */
    @Override
    public Event createEvent(@Nonnull EventData eventData) {
        // Each call wraps the payload with the shared policy and config.
        return new QOSImmediateEvent(eventData, mImmediateEventPolicy, mEventConfig);
    }
}
