/*
 * Declares one factory method that turns an insights event type, a name, a field map, a receipt
 * time in milliseconds and a request token key into EventData.
 */
package com.amazon.avod.insights;

import com.amazon.avod.events.EventData;
import com.amazon.avod.http.internal.TokenKey;

import java.util.Map;

/**
 * Interface for creating the {@link EventData} of insights log events.
 */
public interface InsightsEventFactory {

    EventData createLogEventData(final InsightsEventType eventType,
                                             final String name,
                                             final Map<String, Object> eventData,
                                             final long receivedTimestampMs, TokenKey requestTokenKey) ;
}
