/*
 * Maps rows of the events table to EventData and back, using the same column names in both
 * directions. fromCursor resolves the stored Type name against the types registered in the
 * composite factory, so a type must be registered before its rows are read or those rows come back
 * as DEPRECATED. Priority is kept as the enum ordinal, and the token key is split into two
 * nullable columns.
 */
package com.amazon.avod.events;

import android.content.ContentValues;
import android.database.Cursor;

import com.amazon.avod.events.data.BaseEventData;
import com.amazon.avod.http.internal.TokenKey;

/**
 * Responsible for taking in an {@link Event} and transforming that into the appropriate representation
 * within the backing SQLite database.
 */
public class DBEventTransformer {
    public final CompositeEventModelFactory mEventModelFactory;

    /**
     * The default constructor.
     *
     * @param eventModelFactory Instance used for dynamically instantiating {@link Event} instances.
     */
    public DBEventTransformer(final CompositeEventModelFactory eventModelFactory) {
        mEventModelFactory = eventModelFactory;
    }

    /**
     * Reads the {@link EventData} of the cursor's row. A Type no registered factory knows reads as
     * {@link DeprecatedEventType#DEPRECATED}.
     */
    public EventData fromCursor(final Cursor cursor) {
        // A null or unmatched Type name leaves DEPRECATED in place, and CompositeEventModelFactory
        // turns that into a DeprecatedEvent rather than failing.
        final String typeName = cursor.getString(cursor.getColumnIndexOrThrow("Type"));
        EventType type = DeprecatedEventType.DEPRECATED;
        for (final EventType registeredType : mEventModelFactory.mMap.keySet()) {
            if (registeredType.getName().equals(typeName)) {
                type = registeredType;
            }
        }
        final String accountId = cursor.getString(cursor.getColumnIndexOrThrow("AccountId"));
        // Priority is read back by ordinal, so reordering EventPriority changes the meaning of
        // stored rows; for example, 0 reads as High. ProfileId is only read when AccountId is
        // non-null.
        final BaseEventData eventData = new BaseEventData(type,
                cursor.getString(cursor.getColumnIndexOrThrow("Name")),
                cursor.getString(cursor.getColumnIndexOrThrow("SessionId")),
                EventPriority.values()[cursor.getInt(cursor.getColumnIndexOrThrow("Priority"))],
                cursor.getString(cursor.getColumnIndexOrThrow("ASIN")),
                cursor.getString(cursor.getColumnIndexOrThrow("Body")),
                accountId == null ? null
                        : new TokenKey(accountId, cursor.getString(cursor.getColumnIndexOrThrow("ProfileId"))),
                cursor.getLong(cursor.getColumnIndexOrThrow("Timestamp")));
        // Setting the stored _id matters because DefaultEventPolicy treats an id of -1 as new and
        // inserts it; with the row id set, a later queue updates this row instead.
        eventData.mRetryCount = cursor.getInt(cursor.getColumnIndexOrThrow("RetryCount"));
        eventData.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        return eventData;
    }

    /**
     * Transforms {@link EventData} to {@link android.content.ContentValues}.
     */
    public ContentValues toContentValues(final EventData eventData) {
        ContentValues values = new ContentValues();
        values.put("Type", eventData.getType().getName());
        values.put("Name", eventData.getName());
        values.put("SessionId", eventData.getSessionId());
        // Stored as an ordinal, so processEvents' sort on "Priority" puts High (0) first.
        values.put("Priority", eventData.getPriority().ordinal());
        values.put("Timestamp", eventData.getTimestampMillis());
        values.put("ASIN", eventData.getTag());
        values.put("Body", eventData.getBody());
        values.put("RetryCount", eventData.getRetryCount());
        // Written as 1 or 0 because processEvents selects only rows with Processed=0.
        values.put("Processed", eventData.isProcessed() ? 1 : 0);

        TokenKey tokenKey = eventData.getTokenKey();
        // A null token key writes explicit nulls to both columns, so an update also clears an
        // account stored earlier.
        if (tokenKey == null) {
            values.put("AccountId", (String) null);
            values.put("ProfileId", (String) null);
        } else {
            values.put("AccountId", tokenKey.mAccountDirectedId);
            values.put("ProfileId", tokenKey.mProfileDirectedId);
        }

        return values;
    }

}
