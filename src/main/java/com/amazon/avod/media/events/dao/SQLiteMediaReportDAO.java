/*
 * Stores and reads media report rows (id, appInstanceId, payload) in the "mediaReport" SQLite
 * table through a readable and a writable connection, both opened once when the DAO is built.
 * Every read takes the read side of one static ReadWriteLock, and every write, clear or legacy
 * deletion takes its write side, so all instances of this class in the process coordinate through
 * it. An SQLiteFullException from any operation goes to handleFatalDatabaseErrors, which either
 * rethrows it wrapped or logs it and lets the method return a fallback value, depending on a
 * config flag. clearLegacyDatabase is a one-shot deletion gated by two config flags.
 */
package com.amazon.avod.media.events.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;

public class SQLiteMediaReportDAO implements MediaReportDAO {

    /**
     * Static, so it is shared by every instance of this class; several reads can run at once, but
     * a write excludes all readers and other writers.
     */
    public static final ReadWriteLock DB_LOCK = new ReentrantReadWriteLock();

    @Nonnull
    public final DBOpenHelperSupplier mDBOpenHelper;
    @Nonnull
    public final SQLiteDatabase mReadableConnection;
    @Nonnull
    public final SQLiteDatabase mWritableConnection;
    @Nonnull
    public final MediaReportTable mTable = MediaEventsDatabase.MEDIA_REPORT_TABLE;
    @Nonnull
    public final String mSelectAllFields = Joiner.on(",").join("id", "appInstanceId", "payload");
    @Nonnull
    public final AloysiusConfig mAloysiusConfig;
    @Nonnull
    public final Context mContext;

    public SQLiteMediaReportDAO(@Nonnull final DBOpenHelperSupplier dbOpenHelper,
                         @Nonnull final AloysiusConfig aloysiusConfig,
                         @Nonnull final Context context) {
        // Calls dbOpenHelper.get() twice to open both connections up front; the DAO keeps them for
        // its whole lifetime.
        this(dbOpenHelper,
                dbOpenHelper.get().getReadableDatabase(),
                dbOpenHelper.get().getWritableDatabase(),
                aloysiusConfig,
                context);
    }

    private SQLiteMediaReportDAO(@Nonnull final DBOpenHelperSupplier dbOpenHelper,
                                 @Nonnull final SQLiteDatabase readableConnection,
                                 @Nonnull final SQLiteDatabase writableConnection,
                                 @Nonnull final AloysiusConfig aloysiusConfig,
                                 @Nonnull final Context context) {
        mDBOpenHelper = Preconditions.checkNotNull(dbOpenHelper, "dbOpenHelper");
        mReadableConnection = Preconditions.checkNotNull(readableConnection, "readableConnection");
        mWritableConnection = Preconditions.checkNotNull(writableConnection, "writableConnection");
        mAloysiusConfig = Preconditions.checkNotNull(aloysiusConfig, "aloysiusConfig");
        mContext = Preconditions.checkNotNull(context, "context");
    }
    //TODO: Add more granular error handling but fail open so it doesn't impact playback or other
    // parts of the system (i.e., implement a DAO that is a Null Object)

    @Override
    public void clear() {
        DB_LOCK.writeLock().lock();
        try {
            mDBOpenHelper.get().cleanupDB();
        } catch (final SQLiteFullException e) {
            // With suppression on, this returns after logging and clear completes normally;
            // otherwise the RuntimeException propagates after the finally block releases the lock.
            this.handleFatalDatabaseErrors(e);
        } finally {
            DB_LOCK.writeLock().unlock();
        }

    }

    @Override
    public void clearLegacyDatabase() {
        // Both flag checks run before the lock is taken: an already-cleared flag returns at once,
        // and otherwise deletion happens only if the should-clear flag is true.
        if (mAloysiusConfig.mIsLegacyMediaEventsDatabaseCleared.getValue().booleanValue()) {
            return;
        }

        if (!mAloysiusConfig.mShouldClearLegacyMediaEventsDatabase.getValue().booleanValue()) {
            return;
        }

        DB_LOCK.writeLock().lock();
        try {
           // Builds a throwaway helper for the V1 database with a no-op upgrade manager; it is
           // used only to delete that database.
           final DBOpenHelperSupplier tmpOpenHelper =  new DBOpenHelperSupplier(mContext.getApplicationContext(), new MediaEventsDatabaseNoOpUpgradeManager(), MediaEventsDatabaseNoOpUpgradeManager.MediaEventsDatabaseV1.SingletonHolder.INSTANCE);

           DLog.warnf("SQLiteMediaReportDAO deleting the legacy V1 copy of MediaEvents database");
         tmpOpenHelper.deleteDatabase();
        }catch (final Exception e) {
            // Any exception is logged and swallowed, so a failed deletion never reaches the
            // caller.
            DLog.warnf("SQLiteMediaReportDAO Failed to clear legacy MediaEvents database: %s", e);
        } finally {

            // Runs in finally, so the flag is set to true even when deletion threw, and every
            // later call returns at the first check.
            mAloysiusConfig.mIsLegacyMediaEventsDatabaseCleared.updateValue(true);
            DB_LOCK.writeLock().unlock();

        }

    }

    @Override
    @Nonnull
    public List<Long> getAllIds() {
        DB_LOCK.readLock().lock();
        // The cursor is closed by try-with-resources before the finally block releases the read
        // lock; an empty table yields an empty list.
        try (final Cursor cursor = mReadableConnection.rawQuery(String.format(Locale.ENGLISH,
                "SELECT %s FROM %s ORDER BY %s ASC", "id", "mediaReport", "id"), null)) {
            final List<Long> retList = new ArrayList<>();
            while (cursor.moveToNext()) {
                retList.add(cursor.getLong(0));
            }
            return retList;
        } catch (final SQLiteFullException e) {
            this.handleFatalDatabaseErrors(e);
        } finally {
            DB_LOCK.readLock().unlock();
        }
        // Reached only after a swallowed SQLiteFullException; the caller gets an empty list.
        return new ArrayList<Long>();
    }

    @Override
    public MediaReportRecord getById(final long id) {
        DB_LOCK.readLock().lock();
        // The id is bound as a query argument rather than formatted into the SQL.
        try (final Cursor cursor = mReadableConnection.rawQuery(String.format(Locale.ENGLISH,
                "SELECT %s FROM %s WHERE %s = ? ORDER BY %s ASC", mSelectAllFields, "mediaReport", "id", "id"),
                new String[]{Long.toString(id)})) {
            final List<MediaReportRecord> retList = new ArrayList<>();
            while (cursor.moveToNext()) {
                final long rowId = cursor.getLong(0);
                final String appInstanceId = cursor.getString(1);
                final String payload = cursor.getString(2);
                retList.add(new MediaReportRecord(rowId, appInstanceId, payload));
            }
            // Returns the first record, or null when nothing matches; for example getById(42) on a
            // table without id 42 returns null.
            return Iterables.get(retList, 0, null);
        } catch (final SQLiteFullException e) {
            this.handleFatalDatabaseErrors(e);
        } finally {
            DB_LOCK.readLock().unlock();
        }
        // Fallback after a swallowed error: a record with id 0 and empty strings, not null.
        return new MediaReportRecord(0L, "", "");
    }

    /**
     * If mSuppressSQLiteExceptionsInMediaDAO is false, wraps e in a RuntimeException and throws;
     * if true, logs it and returns, so the caller falls through to its default value.
     */
    public final void handleFatalDatabaseErrors(final @Nonnull Exception e) {
        if (!mAloysiusConfig.mSuppressSQLiteExceptionsInMediaDAO.getValue().booleanValue()){
            throw new RuntimeException("Aloysius SQLiteException", e);
        }

        DLog.exceptionf(e, "Swallowing SQLiteFullException. Unrecoverable data loss in the application. This " +
                "will be messaged to the user on the next playback.");

    }


    @Override
    @Nonnull
    public MediaReportRecord insert(@Nonnull final MediaReportRecord mediaReportRecord) {
        DB_LOCK.writeLock().lock();
        try {

            // The incoming record's id is not written; SQLite assigns a new row id.
            final ContentValues cv = new ContentValues();
            cv.put("appInstanceId", mediaReportRecord.mAppInstanceId);
            cv.put("payload", mediaReportRecord.mPayload);

            // SQLiteDatabase.insert returns the new row id, or -1 when it fails internally; the
            // returned record carries whichever value came back.
            final long rowId = mWritableConnection.insert("mediaReport", null, cv);
            return new MediaReportRecord(rowId, mediaReportRecord.mAppInstanceId,
                    mediaReportRecord.mPayload);
        } catch (final SQLiteFullException e) {
            this.handleFatalDatabaseErrors(e);
        } finally {
            DB_LOCK.writeLock().unlock();
        }
        return new MediaReportRecord(0L, "", "");
    }

    @Override
    public boolean remove(final long id) {
        DB_LOCK.writeLock().lock();
        try {

            // Produces "id = ?", with the id supplied through whereArgs.
            String whereClause = String.format(Locale.ENGLISH, "%s = ?", "id");
            String[] whereArgs = new String[]{String.valueOf(id)};

            final int numRemoved = mWritableConnection.delete("mediaReport", whereClause,
                    whereArgs);
            // True when at least one row was deleted; an id not in the table gives false.
            return numRemoved > 0;
        } catch (final SQLiteFullException e) {
            this.handleFatalDatabaseErrors(e);

            // After a swallowed SQLiteFullException, the removal is reported as not done.
            return false;
        } finally {
            DB_LOCK.writeLock().unlock();
        }
    }
}
