/*
 * Decides what happens after a batch parent event is sent. The default handling always applies to
 * the parent. When the send succeeded, or failed in a way that must not be retried, the same
 * default handling is also applied to each stored child, wrapped as a DeprecatedEvent. Children of
 * a retriable failure stay stored for the next attempt.
 */
package com.amazon.avod.events.batch;

import com.amazon.avod.events.DefaultEventPolicy;
import com.amazon.avod.events.DeprecatedEvent;
import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.EventType;
import com.google.common.base.Preconditions;

/**
 * Define how batched events should be processed
 */
public class BatchedEventPolicy extends DefaultEventPolicy {
    /**
     * Type of the events this batch sends; BatchedEventHelper.getChildEvents queries unprocessed
     * rows of exactly this type.
     */
    public final EventType mChildEventType;

    public BatchedEventPolicy(final EventType childEventType, final int priority) {
        super(priority);
        Preconditions.checkNotNull(childEventType, "childEventType");
        mChildEventType = childEventType;
    }

    /**
     * A batch that was sent, or that must not be retried, takes its children with it.
     */
    @Override
    public void onResponse(final EventResponse response, final Event event, final EventPersistance persistance) {
        // The parent is handled first, whatever the response code or failure type.
        super.onResponse(response, event, persistance);
        if (response.mResponseCode == EventResponse.ResponseCode.SUCCESS
                || response.mFailureType == EventResponse.FailureType.NON_RETRIABLE) {
            for (EventData child : ((BatchedEvent) event).getChildEvents(persistance)) {
                // The wrapper lets plain stored child data go through the parent class's handling,
                // which takes an Event.
                super.onResponse(response, new DeprecatedEvent(child), persistance);
            }
        }
    }
}
