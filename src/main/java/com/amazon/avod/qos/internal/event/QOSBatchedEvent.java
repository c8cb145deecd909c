package com.amazon.avod.qos.internal.event;

import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.amazon.avod.qos.internal.QOSEventConfig;

import javax.annotation.Nonnull;

/**
 * Encapsulates a QoS event that will be batched.
 */
public class QOSBatchedEvent extends QOSBaseEvent implements Event {

    /**
     * Built by QOSBatchedEventModelFactory with its shared batched policy, helper and config, one
     * instance per EventData payload.
     */
    public QOSBatchedEvent(@Nonnull final EventData eventData, @Nonnull final EventPolicy eventPolicy, @Nonnull BatchedEventHelper batchedEventHelper, @Nonnull final QOSEventConfig qosEventConfig) {
        super(eventData, eventPolicy, qosEventConfig);
    }
}
