/*
 * Per-batch settings: the name, type and priority of the batch event, plus size, count and age
 * limits.
 */
package com.amazon.avod.events.batch;

import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;

/**
 * Limits that decide when the children of a batched event are sent together.
 */
public interface BatchedEventConfig {
    String getEventName();
    EventType getEventType();
    EventPriority getEventPriority();
    /**
     * The units differ: the size limit is in kilobytes as a float, the child count is an int, and
     * both ages are in milliseconds.
     */
    float getMaxBatchDataSizeKb();
    int getMaxBatchChildCount();
    long getMaxBatchAgeMillis();
    long getChildExpiryAgeMillis();
    boolean shouldForceProcess();
}
