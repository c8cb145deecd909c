/*
 * Plays two roles. As an insights event factory it turns a name, a data map and a time into
 * INSIGHTS event data with a JSON body. As an event model factory it rebuilds stored data into an
 * InsightsLogEvent, or into a batched upload request to the application endpoint under the
 * INSIGHTS batch policy.
 */
package com.amazon.avod.insights;

import com.amazon.avod.events.ClientEventType;
import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventModelFactory;
import com.amazon.avod.events.batch.BatchedEventPolicy;
import com.amazon.avod.events.data.BaseEventData;
import com.amazon.avod.http.internal.TokenKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the application's insights log events, and the {@link Event}s of the
 * {@link ClientEventType#INSIGHTS} children and their {@link ClientEventType#INSIGHTS_BATCH} batch.
 */
public class ApplicationInsightsEventFactory implements InsightsEventFactory, EventModelFactory {
    /** Last path segment of the upload endpoint of the application's insights. */
    public static final String ENDPOINT_BASE = "application";
    /**
     * The retry count given to the batch policy of INSIGHTS batches.
     */
    private static final int MAX_RETRIES = 3;

    public final InsightsConfig mConfig;
    public final BatchedEventPolicy mBatchPolicy;

    public ApplicationInsightsEventFactory() {
        mConfig = InsightsConfig.getInstance();
        mBatchPolicy = new BatchedEventPolicy(ClientEventType.INSIGHTS, MAX_RETRIES);
    }

    /**
     * The body is the event data as a JSON object, with the event type, subtype and time added.
     */
    @Override
    public EventData createLogEventData(final InsightsEventType eventType, final String name,
            final Map<String, Object> eventData, final long receivedTimestampMs, final TokenKey requestTokenKey) {
        Preconditions.checkNotNull(eventType, "eventType");
        // Copies the caller's map into a JSON object. The three fields added below overwrite any
        // entries with the same keys, so an "eventType" entry in the data is replaced.
        final JSONObject body = new JSONObject(eventData);
        try {
            body.put("eventType", eventType.getName());
            body.put("eventSubtype", name);
            body.put("eventTimestamp", receivedTimestampMs);
        } catch (final JSONException e) {
            // The method declares no checked exception, so a JSONException is rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
        // Typed INSIGHTS, with the priority read from the batched config when the data is created,
        // and with the request token key and the received time.
        return new BaseEventData(ClientEventType.INSIGHTS, name, null, mConfig.mBatchedConfig.getEventPriority(),
                null, body.toString(), requestTokenKey, receivedTimestampMs);
    }

    @Override
    public Event createEvent(final EventData eventData) {
        if (eventData.getType() == ClientEventType.INSIGHTS) {
            return new InsightsLogEvent(eventData);
        }
        // Any type other than INSIGHTS or INSIGHTS_BATCH throws IllegalArgumentException.
        Preconditions.checkArgument(eventData.getType() == ClientEventType.INSIGHTS_BATCH, "eventType");
        return new InsightsBatchedEventRequest(eventData, mBatchPolicy, mConfig, ENDPOINT_BASE,
                ImmutableMap.<String, String>of());
    }
}
