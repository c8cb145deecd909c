/*
 * Stores a QoS event in the pending batch rather than sending it on its own. process hands the
 * event to the shared helper, and the result decides whether the event counts as skipped or as a
 * retriable failure.
 */
package com.amazon.avod.qos.internal.event;

import com.amazon.avod.events.AbstractEvent;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.batch.BatchedEventHelper;

import javax.annotation.Nonnull;

/**
 * Encapsulates a QoS event.
 */
public class QOSEvent extends AbstractEvent {
    public final BatchedEventHelper mBatchedEventHelper;

    public QOSEvent(@Nonnull final EventData eventData, @Nonnull final EventPolicy eventPolicy, @Nonnull BatchedEventHelper batchedEventHelper) {
            super(eventData, eventPolicy);
            mBatchedEventHelper = batchedEventHelper;
        }

    /**
     * Joins the stored QoS batch, which sends it; nothing is sent here.
     */
    @Override
    public EventResponse process(final EventPersistance persistance) {
        // Returns SKIPPED_RESPONSE when the helper adds the event to the batch. Otherwise it
        // returns a RETRIABLE failure tagged "Persistence".
        return mBatchedEventHelper.addToBatchedEventInternal(persistance, this) ? EventResponse.SKIPPED_RESPONSE
                : EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, "Persistence");
    }

}
