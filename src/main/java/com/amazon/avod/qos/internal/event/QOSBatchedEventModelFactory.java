/*
 * Supplies the event manager with batch events that each carry the stored QoS events still waiting
 * to be sent. The constructor builds one policy, helper and config from the shared QOSEventConfig
 * singleton, and createEvent hands these same three objects to every QOSBatchedEvent it makes.
 */
package com.amazon.avod.qos.internal.event;

import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventModelFactory;
import com.amazon.avod.events.PlayerEventType;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.amazon.avod.events.batch.BatchedEventPolicy;
import com.amazon.avod.qos.internal.QOSEventConfig;

import javax.annotation.Nonnull;

/**
 * Creates QOSEvents to be batched.
 */
public class QOSBatchedEventModelFactory implements EventModelFactory {
    public final QOSEventConfig mEventConfig;
    public final BatchedEventPolicy mEventPolicy;
    public final BatchedEventHelper mBatchedEventHelper;

    public QOSBatchedEventModelFactory() {
        mEventConfig = QOSEventConfig.INSTANCE;
        // The batched policy is tied to PlayerEventType.QOS and takes its retry limit from the
        // config.
        mEventPolicy = new BatchedEventPolicy(PlayerEventType.QOS, mEventConfig.getMaxRetries());
        mBatchedEventHelper = new BatchedEventHelper(mEventConfig);
    }

    /**
     * Builds a QOSBatchedEvent.
     * @param eventData payload for the event object
     * @return a newly created QOSBatchedEvent
     */
    @Override
    public Event createEvent(@Nonnull EventData eventData) {
        // A new event is made on each call, but the policy, helper and config are shared with all
        // earlier ones.
        return new QOSBatchedEvent(eventData, mEventPolicy, mBatchedEventHelper, mEventConfig);
    }
}
