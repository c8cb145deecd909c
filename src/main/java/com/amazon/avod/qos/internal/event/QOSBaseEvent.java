package com.amazon.avod.qos.internal.event;

import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.ServiceCallV2Event;
import com.amazon.avod.qos.internal.QOSEventConfig;

import javax.annotation.Nonnull;

/**
 * Base class for events in the QoSEvent hierarchy.
 */
public abstract class QOSBaseEvent extends ServiceCallV2Event<Void> {

    /**
     * Event data and send policy go to ServiceCallV2Event, whose type argument here is Void.
     */
    public QOSBaseEvent(@Nonnull final EventData eventData, @Nonnull EventPolicy eventPolicy,  @Nonnull final QOSEventConfig qosEventConfig) {
        super(eventData, eventPolicy);
    }

}
