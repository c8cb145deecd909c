package com.amazon.avod.events.batch;

import com.amazon.avod.events.DefaultEventPolicy;
import com.amazon.avod.events.EventType;
import com.google.common.base.Preconditions;

/**
 * Define how batched events should be processed
 */
public class BatchedEventPolicy extends DefaultEventPolicy {
    public final EventType mChildEventType;

    public BatchedEventPolicy(final EventType childEventType, final int priority) {
        super(priority);
        // Rejects a null child type after the required super call, so mChildEventType is never
        // null once built.
        Preconditions.checkNotNull(childEventType, "childEventType");
        mChildEventType = childEventType;
    }
}
