/*
 * Stores, reads and deletes rows of the mediaEvent SQLite table, each holding a sequence number,
 * an app instance id, a timestamp, a type and a payload. The interface methods and the count
 * helpers hold the static DB_LOCK while they run: its read side for selects and counts, its write
 * side for inserts, deletes and the backfill. Because the lock is static, every instance in the
 * process shares it. Reads use the readable connection and writes the writable one, except the
 * backfill, which selects and updates on the writable connection inside one transaction. A
 * SQLiteFullException either becomes a RuntimeException or, when suppression is configured, is
 * logged and answered with an empty or zero result; size counts can also retry other failures
 * after a pause.
 */
package com.amazon.avod.media.events.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class encapsulates database access to the media events subsystem.
 * Access to the database is guarded by a shared read/write lock.
 */
public class SQLiteMediaEventDAO implements MediaEventDAO {

    public final SQLiteDatabase mReadableConnection;
    public final SQLiteDatabase mWritableConnection;
    public final MediaEventTable mTable;
    public final String mSelectAllFields;
    public final int mSQLiteMaxVariableCount;
    public final boolean mShouldUseSimplifiedQueriesInSQLLiteDBQueries;
    public final boolean mShouldSuppressSQLiteExceptionsInMediaDAO;
    public final boolean mShouldRetryOnDBFailures;
    public final int mNumTriesOnDBFailures;
    public final TimeSpan mBackoffTimeForRetriesOnDBFailures;

    /**
     * Static, so it orders access across all instances of this DAO. The read side is reentrant,
     * which lets fastGetDBSize call the count helpers that take the read lock again.
     */
    public static final ReadWriteLock DB_LOCK = new ReentrantReadWriteLock();

    public SQLiteMediaEventDAO(@Nonnull final DBOpenHelperSupplier dbOpenHelperSupplier) {
        // Config values are read once here and stay fixed for the life of this object.
        final AloysiusConfig config = AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG;
        final int sqLiteMaxVariableCount = config.getSQLiteMaxVariableCount();
        final boolean shouldUseSimplifiedQueriesInSQLLiteDBQueries =
                config.mShouldUseSimplifiedQueriesInSQLLiteDBQueries.getValue().booleanValue();
        final boolean shouldSuppressSQLiteExceptionsInMediaDAO =
                config.mSuppressSQLiteExceptionsInMediaDAO.getValue().booleanValue();
        final boolean shouldRetryOnDBFailures = config.mShouldRetryOnDBFailures.getValue().booleanValue();
        final int numTriesOnDBFailures = config.getNumTriesOnDBFailures();
        final TimeSpan backoffTimeForRetriesOnDBFailures = config.mBackoffTimeForRetriesOnDBFailures.getValue();
        // The supplier is asked twice, once for each connection.
        final SQLiteDatabase readableConnection = dbOpenHelperSupplier.get().getReadableDatabase();
        final SQLiteDatabase writableConnection = dbOpenHelperSupplier.get().getWritableDatabase();

        mTable = MediaEventsDatabase.MEDIA_EVENT_TABLE;
        // The column order here fixes the indexes that readListFromCursor reads: 0 is sequence
        // through 4 is payload.
        mSelectAllFields = Joiner.on(",").join("sequence", "appInstanceId", "timestamp", "type", "payload");
        mSQLiteMaxVariableCount = sqLiteMaxVariableCount;
        mShouldUseSimplifiedQueriesInSQLLiteDBQueries = shouldUseSimplifiedQueriesInSQLLiteDBQueries;
        mShouldSuppressSQLiteExceptionsInMediaDAO = shouldSuppressSQLiteExceptionsInMediaDAO;
        mShouldRetryOnDBFailures = shouldRetryOnDBFailures;
        mNumTriesOnDBFailures = numTriesOnDBFailures;
        mBackoffTimeForRetriesOnDBFailures = backoffTimeForRetriesOnDBFailures;

        mReadableConnection = Preconditions.checkNotNull(readableConnection, "readableConnection");
        mWritableConnection = Preconditions.checkNotNull(writableConnection, "writableConnection");
    }

    @Nonnull
    @Override
    public MediaEventRecord insert(@Nonnull final MediaEventRecord record) {
        DB_LOCK.writeLock().lock();
        try {
            final ContentValues row = new ContentValues();
            row.put("sequence", record.mSequence);
            row.put("appInstanceId", record.mAppInstanceId);
            row.put("timestamp", record.mTimeStamp);
            row.put("type", record.mType);
            row.put("payload", record.mPayload);

            // Unlike insert, insertOrThrow raises a SQLException on failure instead of returning
            // -1, so a full database reaches the catch below.
            mWritableConnection.insertOrThrow("mediaEvent", null, row);

            return record;
        } catch (final SQLiteFullException ex) {
            handleFatalDatabaseErrors(ex);
            // Reached only when handleFatalDatabaseErrors returns, which means suppression is on;
            // the caller then gets a new record built from zero and empty values instead of its
            // input.
            return new MediaEventRecord(0L, "", 0L, "", "");
        } finally {
            DB_LOCK.writeLock().unlock();
        }
    }

    @Override
    public int remove(@Nonnull final String appInstanceId, @Nonnull final List<Long> sequenceIds) {
        // Checked before the lock is taken, so an empty list fails fast with
        // IllegalArgumentException.
        Preconditions.checkArgument(!sequenceIds.isEmpty(), "sequenceIds must have at least one element");

        DB_LOCK.writeLock().lock();
        try {
            // Partition the sequenceIds into sublists of at most mSQLiteMaxVariableCount - 1 elements and apply the delete query to each sublist
            int totalUpdatedRecords = 0;
            // Each sublist becomes one DELETE statement, which keeps the number of bound variables
            // per statement, the appInstanceId included, within the configured limit. For example,
            // 2500 ids with a limit of 999 run three deletes of 998, 998 and 504 ids. Guava rejects
            // a partition size of 0 or less.
            for (final List<Long> idsList :  Lists.partition(sequenceIds, mSQLiteMaxVariableCount - 1)) {
                // All sublists run under the same write lock, but not in a transaction, so a
                // failure on a later sublist leaves earlier deletes applied.
                totalUpdatedRecords += removeInternal(appInstanceId, idsList);
            }
            return totalUpdatedRecords;
        } catch (final SQLiteFullException ex) {
            handleFatalDatabaseErrors(ex);
            // A full-database error during any sublist reports 0 even if earlier sublists removed
            // rows.
            return 0;
        } finally {
            DB_LOCK.writeLock().unlock();
        }
    }

    /**
     * Takes no lock of its own and expects the caller to hold the write lock, as remove does.
     */
    public final int removeInternal(@Nonnull final String appInstanceId, @Nonnull final List<Long> sequenceIds) {
        Preconditions.checkArgument(!sequenceIds.isEmpty(), "sequenceIds must have at least one element");
        // For three ids this builds "appInstanceId = ? AND sequence IN (?,?,?)": one placeholder
        // is written out and Strings.repeat adds size - 1 more, which is why an empty list is
        // rejected above.
        final String query =
                String.format(Locale.ENGLISH, "%s = ? AND %s IN (?%s)",
                        "appInstanceId",
                        "sequence",
                        Strings.repeat(",?", sequenceIds.size() - 1));

        // Slot 0 holds appInstanceId and the rest the ids as strings, for example ["abc", "5",
        // "6", "7"], matching the placeholders in order.
        final String[] args = new String[1 + sequenceIds.size()];

        int argsIndex = 0;
        args[argsIndex++] = appInstanceId;
        for (final Long sequenceId : sequenceIds) {
            args[argsIndex++] = sequenceId.toString();
        }

        return mWritableConnection.delete("mediaEvent", query, args);
    }

    /**
     * Fetches all events with a non-null appInstanceId from the db.
     * @return The list of events fetched.
     */
    @Nonnull
    @Override
    public List<MediaEventRecord> getNonNullAppInstanceId() {
        DB_LOCK.readLock().lock();
        try {
            final String query = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s is not null", mSelectAllFields, "mediaEvent", "appInstanceId");
            try (final Cursor cursor = mReadableConnection.rawQuery(query, null)) {
                // Passing null keeps each row's stored appInstanceId.
                return readListFromCursor(cursor, null);
            }
        } catch (final SQLiteFullException ex) {
            handleFatalDatabaseErrors(ex);
            return new ArrayList<>();
        } finally {
            DB_LOCK.readLock().unlock();
        }
    }

    /**
     * Fetches the oldest non-null appInstanceId events from the db
     * @param countOfEvents how many to fetch
     * @return The list of events fetched.
     */
    @Nonnull
    @Override
    public List<MediaEventRecord> getOldestEvents(final long countOfEvents) {
        DB_LOCK.readLock().lock();
        try {
            final String query =
                    String.format(
                            Locale.ENGLISH,
                            "SELECT %s FROM %s WHERE %s is not null ORDER BY %s ASC LIMIT ?",
                            mSelectAllFields,
                            "mediaEvent",
                            "appInstanceId",
                            "sequence");

            // LIMIT is bound as a string parameter; the ascending sequence order makes the lowest
            // sequence numbers come first.
            try (final Cursor cursor = mReadableConnection.rawQuery(query, new String[]{String.valueOf(countOfEvents)})) {
                return readListFromCursor(cursor, null);
            }
        } catch (final SQLiteFullException ex) {
            handleFatalDatabaseErrors(ex);
            return new ArrayList<>();
        } finally {
            DB_LOCK.readLock().unlock();
        }
    }

    /**
     * Deletes any events from the db
     * @return number of deleted events
     */
    @Override
    public int clear() {
        DB_LOCK.writeLock().lock();
        try {
            // A null where clause deletes every row, including those with a null appInstanceId,
            // and delete returns that row count.
            return mWritableConnection.delete("mediaEvent", null, null);
        } catch (final SQLiteFullException ex) {
            handleFatalDatabaseErrors(ex);
            return 0;
        } finally {
            DB_LOCK.writeLock().unlock();
        }
    }

    /**
     * Sets the given appInstanceId on all events that have none and returns those events.
     * Returns an empty list if the db is full and the exception is suppressed.
     */
    @Nonnull
    @Override
    public List<MediaEventRecord> backfillAppInstanceId(@Nonnull final String appInstanceId) {
        DB_LOCK.writeLock().lock();
        // The transaction starts after the lock is taken and, in finally, ends before the lock is
        // released, so nothing else using DB_LOCK can insert a null-id row between the select and
        // the update.
        mWritableConnection.beginTransaction();
        try {
            final String query =
                    String.format(
                            Locale.ENGLISH,
                            "SELECT %s FROM %s WHERE %s is null",
                            mSelectAllFields,
                            "mediaEvent",
                            "appInstanceId");

            try (final Cursor cursor = mWritableConnection.rawQuery(query, null)) {
                // The records are read before the update but already carry the new appInstanceId,
                // so the returned list matches what the rows hold once the update commits.
                final List<MediaEventRecord> mediaEventsList = readListFromCursor(cursor, appInstanceId);

                final ContentValues values = new ContentValues();
                values.put("appInstanceId", appInstanceId);

                DLog.logf("setting %s appInstanceId on %d records", appInstanceId, mediaEventsList.size());
                // Uses the same null condition as the select, so within this transaction it
                // touches the rows just read.
                final int updatedRecords =
                        mWritableConnection.update("mediaEvent",
                                values,
                                "appInstanceId is null",
                                null);

                DLog.logf("%d records updated", updatedRecords);

                // Without this call, endTransaction in finally rolls back the update, which is
                // what happens when the update or logging throws.
                mWritableConnection.setTransactionSuccessful();

                return mediaEventsList;
            }
        } catch (final SQLiteFullException ex) {
            handleFatalDatabaseErrors(ex);
            return new ArrayList<>();
        } finally {
            mWritableConnection.endTransaction();
            DB_LOCK.writeLock().unlock();
        }
    }

    /**
     * Creates a MediaEventRecord for each row of the given cursor.
     * If appInstanceId is non-null it is used instead of the stored one.
     */
    @Nonnull
    public final List<MediaEventRecord> readListFromCursor(@Nonnull final Cursor cursor, @Nullable final String appInstanceId) {
        final List<MediaEventRecord> result = new ArrayList<>();

        while (cursor.moveToNext()) {
            final long eventSequenceId = cursor.getLong(0);
            // A non-null override replaces column 1, which lets backfillAppInstanceId return rows
            // with their new id.
            final String fetchedAppInstanceId = appInstanceId != null ? appInstanceId : cursor.getString(1);
            final long timeStamp = cursor.getLong(2);
            final String eventType = cursor.getString(3);
            final String payload = cursor.getString(4);

            final MediaEventRecord entry =
                    new MediaEventRecord(eventSequenceId, fetchedAppInstanceId, timeStamp, eventType, payload);

            result.add(entry);
        }

        return result;
    }

    /**
     * Reads the first row of the cursor and returns the first column as a long.
     * Can also be used for single-row single-column queries.
     * It is the responsibility of the caller to close the cursor after calling this method.
     *
     * If the cursor is empty, this returns 0.
     */
    public final long readLongFromCursor(@Nonnull final Cursor cursor) {
        // moveToFirst is false only when the result has no rows; the position after this is left
        // where the caller cannot rely on it.
        if (cursor.moveToFirst()) {
            return cursor.getLong(0);
        } else {
            return 0;
        }
    }

    /**
     * Takes its own read lock and catches nothing, so a SQLiteFullException thrown here propagates
     * to the caller.
     */
    public final long fastGetAllDBSize(final long limit) {
        DB_LOCK.readLock().lock();
        try {
            // The simplified form counts every row and ignores limit; the other caps the count at
            // limit. With 1200 rows and a limit of 500, the first returns 1200 and the second 500.
            final String query =
                    mShouldUseSimplifiedQueriesInSQLLiteDBQueries ?
                            String.format(
                                    Locale.ENGLISH,
                                    "SELECT COUNT(%s) FROM %s",
                                    "sequence",
                                    "mediaEvent") :
                            String.format(
                                    Locale.ENGLISH,
                                    "SELECT COUNT(*) FROM (SELECT %s FROM %s LIMIT %d)",
                                    "sequence",
                                    "mediaEvent",
                                    limit);

            try (final Cursor cursor = mReadableConnection.rawQuery(query, null)) {
                return readLongFromCursor(cursor);
            }
        } finally {
            DB_LOCK.readLock().unlock();
        }
    }

    /**
     * Same as fastGetAllDBSize but counts only rows whose appInstanceId is set, again ignoring
     * limit in the simplified form.
     */
    public final long fastGetNonNullAppInstanceIdDBSize(final long limit) {
        DB_LOCK.readLock().lock();
        try {
            final String query =
                    mShouldUseSimplifiedQueriesInSQLLiteDBQueries ?
                            String.format(
                                    Locale.ENGLISH,
                                    "SELECT COUNT(%s) FROM %s WHERE %s is not null",
                                    "sequence",
                                    "mediaEvent",
                                    "appInstanceId") :
                            String.format(
                                    Locale.ENGLISH,
                                    "SELECT COUNT(*) FROM (SELECT %s FROM %s WHERE %s is not null LIMIT %d)",
                                    "sequence",
                                    "mediaEvent",
                                    "appInstanceId",
                                    limit);

            try (final Cursor cursor = mReadableConnection.rawQuery(query, null)) {
                return readLongFromCursor(cursor);
            }
        } finally {
            DB_LOCK.readLock().unlock();
        }
    }

    @Override
    public long fastGetDBSize(final long limit, final boolean shouldIncludeNullAppInstanceId) {
        int tryCount = 0;
        // Each pass is one attempt; the loop leaves only by returning a count or throwing.
        while (true) {
            Exception failure;
            DB_LOCK.readLock().lock();
            try {
                // The helpers take the read lock again, which the reentrant lock allows while this
                // method already holds it.
                return shouldIncludeNullAppInstanceId ?
                        fastGetAllDBSize(limit) : fastGetNonNullAppInstanceIdDBSize(limit);
            } catch (final SQLiteFullException ex) {
                handleFatalDatabaseErrors(ex);
                return 0;
            } catch (final Exception e) {
                // Other failures are kept for the retry decision below rather than thrown at once.
                failure = e;
            } finally {
                DB_LOCK.readLock().unlock();
            }

            // With retries on and mNumTriesOnDBFailures set to 3, attempts 0, 1 and 2 each fail
            // and sleep, tryCount reaches 3 after the third, and the last failure is thrown.
            if (mShouldRetryOnDBFailures) {
                DLog.warnf("fastGetDBSize attempt #%d failed with %s, retrying after sleep", tryCount, failure);

                try {
                    // The sleep happens after the read lock is released, so writers are not held
                    // up during the backoff.
                    Thread.sleep(mBackoffTimeForRetriesOnDBFailures.getTotalMilliseconds());
                } catch (final InterruptedException interruptedException) {
                    DLog.exceptionf(interruptedException,
                            "interrupted during backoff for fastGetDBSize failure, abandoning remaining retries");
                    // Restores no interrupt flag; the stored failure, not the interruption,
                    // becomes the cause.
                    throw new RuntimeException(failure);
                }
            }

            // With retries off this throws after the first failure, and the increment is skipped
            // because of the short-circuit.
            if (!mShouldRetryOnDBFailures || ++tryCount >= mNumTriesOnDBFailures) {
                throw new RuntimeException(failure);
            }
        }
    }

    @Override
    public long getLatestId() {
        DB_LOCK.readLock().lock();
        try {
            // MAX over the whole table, so rows with a null appInstanceId also count toward the
            // latest id.
            try (final Cursor cursor = mReadableConnection.rawQuery("SELECT MAX(sequence) FROM mediaEvent", null)) {
                return readLongFromCursor(cursor);
            }
        } catch (final SQLiteFullException ex) {
            handleFatalDatabaseErrors(ex);
            // -1 marks a suppressed full-database error, distinct from the 0 readLongFromCursor
            // gives for a result with no rows.
            return -1L;
        } finally {
            DB_LOCK.readLock().unlock();
        }
    }

    /**
     * Rethrows the exception unless SQLite exceptions are configured to be suppressed, in which case it is only logged.
     */
    public final void handleFatalDatabaseErrors(@Nonnull final Exception ex) {
        // When this throws, the caller's finally still releases the lock it holds, and its
        // fallback return is never reached.
        if (!mShouldSuppressSQLiteExceptionsInMediaDAO) {
            throw new RuntimeException("Aloysius SQLiteException", ex);
        }

        DLog.exceptionf(ex, "Swallowing SQLiteFullException. Unrecoverable data loss in the application. This will be messaged to the user on the next playback.");
    }
}
