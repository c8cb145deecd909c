package com.amazon.avod.events.batch;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.events.AbstractEvent;
import com.amazon.avod.events.DBEventPersistance;
import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.data.BaseEventData;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;

import java.util.Objects;

/**
 * Helper holding the configuration for batched events.
 */
public class BatchedEventHelper {
    /* Fields */
    /** Holds configuration values for batched events */
    public final BatchedEventConfig mBatchedEventConfig;


    /**
     * Creates a new batched event helper.
     *
     * @param batchedEventConfig Tracks all the configuration values for this instance.
     */
    public BatchedEventHelper(final BatchedEventConfig batchedEventConfig) {
        // Fails fast with a NullPointerException so the public final config field is never null
        // for readers.
        Objects.requireNonNull(batchedEventConfig);

        mBatchedEventConfig = batchedEventConfig;
    }

    /**
     * Reads the stored, unprocessed events of the parent's child type (its {@link BatchedEventPolicy}),
     * oldest first.
     */
    public ImmutableList<EventData> getChildEvents(final EventPersistance persistance, final BatchedEvent parent) {
        final EventType childType = ((BatchedEventPolicy) ((AbstractEvent) parent).mEventPolicy).mChildEventType;
        final SQLiteDatabase database =
                ((DBEventPersistance) persistance).mDBOpenHelperSupplier.get().getReadableDatabase();
        final ImmutableList.Builder<EventData> children = ImmutableList.builder();
        try (Cursor cursor = database.query("events", null, "Type=? AND Processed=0",
                new String[] {childType.getName()}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                children.add(((DBEventPersistance) persistance).mTransformer.fromCursor(cursor));
            }
        }
        return children.build();
    }

    /**
     * Whether the child event is at least {@link BatchedEventConfig#getChildExpiryAgeMillis()} old.
     */
    public boolean isChildEventExpired(final EventData childEvent) {
        return !new UnexpiredFilter().apply(childEvent);
    }

    /**
     * Stores the child event, and the unprocessed batch parent of the configured type when there is
     * none yet; the parent sends every stored child of its child type.
     *
     * @return True if both are stored.
     */
    public boolean addToBatchedEventInternal(final EventPersistance persistance, final Event childEvent) {
        final DBEventPersistance dbPersistance = (DBEventPersistance) persistance;
        synchronized (dbPersistance) {
            final SQLiteDatabase database = dbPersistance.mDBOpenHelperSupplier.get().getWritableDatabase();
            final EventType parentType = mBatchedEventConfig.getEventType();
            if (DatabaseUtils.queryNumEntries(database, "events", "Type=? AND Processed=0",
                    new String[] {parentType.getName()}) == 0
                    && database.insert("events", null, dbPersistance.mTransformer.toContentValues(new BaseEventData(
                            parentType, mBatchedEventConfig.getEventName(), null, mBatchedEventConfig.getEventPriority(),
                            null, "", childEvent.getTokenKey()))) < 0) {
                return false;
            }
            return childEvent.queue(persistance);
        }
    }

    /**
     * Keeps the child events younger than {@link BatchedEventConfig#getChildExpiryAgeMillis()}.
     */
    public class UnexpiredFilter implements Predicate<EventData> {
        @Override
        public boolean apply(final EventData child) {
            return System.currentTimeMillis() - child.getTimestampMillis() < mBatchedEventConfig.getChildExpiryAgeMillis();
        }
    }
}
