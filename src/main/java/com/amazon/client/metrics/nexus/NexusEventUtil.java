/*
 * Works on org.json event objects in three steps. populateRequiredFields fills in a missing
 * producer id, message id and timestamp in place, validateRequiredFields rejects an event that
 * lacks any of the four required fields, and wrapJson copies those four into a new envelope that
 * holds the whole event under data. The schema id is never filled in here, so it must come from
 * the caller. JSON failures are rethrown as IllegalArgumentException.
 */
package com.amazon.client.metrics.nexus;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Fills in, checks and wraps the fields every event must carry: schema id, producer id, message id
 * and timestamp (ISO 8601, UTC).
 */
public class NexusEventUtil {
    static final String SCHEMA_ID = "schemaId";
    static final String PRODUCER_ID = "producerId";
    static final String MESSAGE_ID = "messageId";
    static final String TIMESTAMP = "timestamp";

    /** Adds the producer id, a new message id and the current time where the event lacks them. */
    public void populateRequiredFields(final JSONObject event, final String producerId) {
        try {
            if (!event.has(PRODUCER_ID)) {
                event.put(PRODUCER_ID, producerId);
            }
            if (!event.has(MESSAGE_ID)) {
                event.put(MESSAGE_ID, UUID.randomUUID().toString());
            }
            if (!event.has(TIMESTAMP)) {
                // A new formatter is made per call because SimpleDateFormat is not thread-safe.
                // Locale.US keeps the digits ASCII whatever the device locale, and the literal Z
                // is correct only because the zone is set to UTC below.
                final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                event.put(TIMESTAMP, format.format(new Date()));
            }
        } catch (final JSONException e) {
            throw new IllegalArgumentException("Cannot populate event", e);
        }
    }

    /** @throws IllegalArgumentException if a required field is missing */
    public void validateRequiredFields(final JSONObject event) {
        for (String field : new String[] {SCHEMA_ID, PRODUCER_ID, MESSAGE_ID, TIMESTAMP}) {
            // isNull is true both for a missing key and for an explicit JSON null, so either one
            // fails validation.
            if (event.isNull(field)) {
                throw new IllegalArgumentException("Event lacks required field " + field);
            }
        }
    }

    /** The event as it is stored and uploaded: its ids and timestamp, and the event under "data". */
    public JSONObject wrapJson(final JSONObject event) {
        try {
            // get throws JSONException for a missing key, which becomes the
            // IllegalArgumentException below; the four fields then appear both at the top level
            // and inside data.
            return new JSONObject()
                    .put(SCHEMA_ID, event.get(SCHEMA_ID))
                    .put(PRODUCER_ID, event.get(PRODUCER_ID))
                    .put(MESSAGE_ID, event.get(MESSAGE_ID))
                    .put(TIMESTAMP, event.get(TIMESTAMP))
                    .put("data", event);
        } catch (final JSONException e) {
            throw new IllegalArgumentException("Cannot wrap event", e);
        }
    }
}
