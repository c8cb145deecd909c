/*
 * Adds no behaviour of its own to QOSBaseEvent: the event data, policy and QoS config all go
 * straight to the base. The separate class lets immediate events be told apart from batched ones
 * by their type.
 */
package com.amazon.avod.qos.internal.event;

import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.qos.internal.QOSEventConfig;

import javax.annotation.Nonnull;

/**
 * A QoS event sent on its own, outside a batch, for the event types configured as immediate.
 */
public class QOSImmediateEvent extends QOSBaseEvent implements Event {

    public QOSImmediateEvent(@Nonnull final EventData eventData, @Nonnull final EventPolicy eventPolicy,
            @Nonnull final QOSEventConfig qosEventConfig) {
        super(eventData, eventPolicy, qosEventConfig);
    }
}
