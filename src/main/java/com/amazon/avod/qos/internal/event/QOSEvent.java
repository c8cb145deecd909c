package com.amazon.avod.qos.internal.event;

import com.amazon.avod.events.AbstractEvent;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.batch.BatchedEventHelper;

import javax.annotation.Nonnull;

/**
 * Encapsulates a QoS event.
 */
public class QOSEvent extends AbstractEvent {

    /**
     * A plain AbstractEvent, not a ServiceCallV2Event, built by QOSEventModelFactory with a
     * zero-retry default policy.
     */
    public QOSEvent(@Nonnull final EventData eventData, @Nonnull final EventPolicy eventPolicy, @Nonnull BatchedEventHelper batchedEventHelper) {
            super(eventData, eventPolicy);
        }

}
