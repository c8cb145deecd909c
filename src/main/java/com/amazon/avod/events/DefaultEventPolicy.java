package com.amazon.avod.events;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.amazon.avod.events.data.ForwardingEventData;
import com.amazon.avod.events.perf.EventManagerProfiler;
import com.amazon.avod.util.DLog;

import java.util.Objects;

/**
 * Default {@link EventPolicy} that stores events in the database of a {@link DBEventPersistance}.
 */
public class DefaultEventPolicy implements EventPolicy {

    private static final int DEFAULT_TIMEOUT = 3;

    /**
     * The default constructor.
     */
    public DefaultEventPolicy() {
        this(DEFAULT_TIMEOUT);
    }

    /**
     * Constructor with a custom timeout value.
     *
     * @param timeoutSeconds The timeout value.
     */
    public DefaultEventPolicy(final int timeoutSeconds) {
        Objects.requireNonNull(EventManagerProfiler.Holder.INSTANCE);
    }

    @Override
    public boolean persistEvent(final Event event, final EventPersistance persistance) {
        // These casts require a DBEventPersistance and a ForwardingEventData; any other type
        // throws ClassCastException.
        DBEventPersistance dbPersistance = (DBEventPersistance) persistance;
        // Locking on the persistence serializes writes from every policy sharing it, so the
        // insert-or-update choice and the id assignment act as one step.
        synchronized (dbPersistance) {
            ForwardingEventData eventData = (ForwardingEventData) event;
            // An id of -1 marks an event that has not been stored yet, so it is inserted instead of updated.
            boolean isNewEvent = eventData.getId() == -1L;
            SQLiteDatabase database = null;
            try {
                database = dbPersistance.mDBOpenHelperSupplier.get().getWritableDatabase();
            } catch (SQLiteException e) {
                DLog.exceptionf(e);
            }
            // A failed database open is logged and reported as false, not thrown.
            if (database == null) {
                return false;
            }

            if (isNewEvent) {
                boolean inserted = false;
                try {
                    long rowId = database.insertOrThrow("events", "", dbPersistance.mTransformer.toContentValues(event));
                    // A non-negative row id becomes the event's id, so the next call for this
                    // event updates the row instead of inserting again.
                    inserted = rowId >= 0;
                    if (inserted) {
                        eventData.mInner.setId(rowId);
                    }
                } catch (SQLiteException e) {
                    DLog.exceptionf(e);
                }
                return inserted;
            }

            try {
                int updatedRows = database.update("events", dbPersistance.mTransformer.toContentValues(event),
                        "_id=?", new String[] {Long.toString(eventData.getId())});
                // Zero updated rows, for example when the row no longer exists, counts as not
                // queued.
                return updatedRows > 0;
            } catch (SQLiteException e) {
                DLog.exceptionf(e);
                return false;
            }
        }
    }

    /**
     * A sent event, or one that must not be retried, leaves the table; a retriable failure counts
     * one more retry on its row.
     */
    @Override
    public void onResponse(final EventResponse response, final Event event, final EventPersistance persistance) {
        if (response.mResponseCode == EventResponse.ResponseCode.SKIPPED) {
            return;
        }
        DBEventPersistance dbPersistance = (DBEventPersistance) persistance;
        synchronized (dbPersistance) {
            SQLiteDatabase database = dbPersistance.mDBOpenHelperSupplier.get().getWritableDatabase();
            String[] id = new String[] {Long.toString(event.getId())};
            if (response.mFailureType == EventResponse.FailureType.RETRIABLE) {
                database.execSQL("UPDATE events SET RetryCount = RetryCount + 1 WHERE _id=?", id);
            } else {
                database.delete("events", "_id=?", id);
            }
        }
    }
}
