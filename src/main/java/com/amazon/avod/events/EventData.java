/*
 * Exposes the columns of one stored event as read-only values. setId is the only setter, so the id
 * is the one field callers can change after creation.
 */
package com.amazon.avod.events;

import com.amazon.avod.http.internal.TokenKey;

/**
 * The data every event carries, as stored in a row of the events table.
 */
public interface EventData {
    String getBody();
    long getId();
    String getName();
    EventPriority getPriority();
    int getRetryCount();
    String getSessionId();
    String getTag();
    long getTimestampMillis();
    TokenKey getTokenKey();
    EventType getType();
    boolean isProcessed();
    void setId(long id);
}
