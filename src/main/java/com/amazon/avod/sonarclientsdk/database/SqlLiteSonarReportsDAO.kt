/*
 * Stores AnalyzeRequest reports in the sonar_report table, reads them back as SonarReportRecord
 * objects and deletes them by id or all at once. initialize opens a SonarReportsDBHelper and
 * caches one readable and one writable connection, which every other method uses, so it must run
 * first or the lateinit fields throw. Each operation holds the shared ReadWriteLock: inserts and
 * deletes take the write lock, reads take the read lock. A SQLiteFullException is logged and
 * swallowed, and the method returns a fallback value instead.
 */
package com.amazon.avod.sonarclientsdk.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteFullException
import android.database.sqlite.SQLiteOpenHelper

import com.amazon.avod.util.DLog
import com.amazon.pvsonaractionservice.AnalyzeRequest
import com.fasterxml.jackson.core.JsonFactory
import com.google.common.base.Joiner
import com.google.common.base.Preconditions
import com.google.common.base.Strings
import com.google.common.collect.Lists

import java.io.StringWriter
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.locks.ReadWriteLock

/** Mediates between the application internals and the database which stores the sonar reports. */
class SqlLiteSonarReportsDAO(
    private val dbLock: ReadWriteLock
) : SonarReportsDAO {
    private val table = SonarDatabase.SONAR_REPORT_TABLE
    private lateinit var mReadableConnection: SQLiteDatabase
    private lateinit var mWritableConnection: SQLiteDatabase
    /**
     * Column order here fixes the cursor indices 0 to 3 that readListFromCursor reads, so the two
     * must change together.
     */
    private val selectAllFields = Joiner.on(",").join(
            SonarReportsTable.REPORT_ID,
            SonarReportsTable.SDK_VERSION,
            SonarReportsTable.TIMESTAMP,
            SonarReportsTable.REPORT
    )
    private lateinit var dbOpenHelperSupplier: SQLiteOpenHelper

    /**
     * Serialises the request through AnalyzeRequest.Generator into a JSON generator backed by a
     * string writer; closing the generator flushes its buffered output before the string is read.
     */
    private fun createReportBody(request: AnalyzeRequest): String {
        val writer = StringWriter()
        val jsonFactory = JsonFactory()
        val jsonGenerator = jsonFactory.createJsonGenerator(writer)
        AnalyzeRequest.Generator().generate(request, jsonGenerator)
        jsonGenerator.close()
        return writer.toString()
    }

    /** Logs and swallows a [SQLiteFullException]. */
    private fun handleFatalDatabaseErrors(ex: SQLiteFullException) {
        DLog.exceptionf(ex, "Swallowing SQLiteFullException")
    }

    /**
     * Populates a [List] of [SonarReportRecord] from the provided [Cursor].
     *
     * @param cursor the Cursor containing a pre-retrieved query.
     * @return a list of SonarReportRecords parsed from the Cursor.
     */
    private fun readListFromCursor(
        cursor: Cursor
    ): List<SonarReportRecord> {
        // An empty result gives an empty list; the cursor is not closed here, since the caller
        // owns it.
        val reports: MutableList<SonarReportRecord> = ArrayList()
        while (cursor.moveToNext()) {
            val reportId = cursor.getString(0)
            val sdkVersion = cursor.getString(1)
            val timestamp = cursor.getLong(2)
            val report = cursor.getString(3)
            reports.add(
                    SonarReportRecord(
                            reportId,
                            sdkVersion,
                            timestamp,
                            report
                    )
            )
        }
        return reports
    }

    fun initialize(context: Context) {
        dbOpenHelperSupplier = SonarReportsDBHelper(context)
        mReadableConnection = dbOpenHelperSupplier.readableDatabase
        mWritableConnection = dbOpenHelperSupplier.writableDatabase
    }

    /**
     * Returns true unless the database is full; other exceptions propagate, and the write lock is
     * still released in finally.
     */
    override fun insertReport(record: AnalyzeRequest) : Boolean {
        dbLock.writeLock().lock()
        try {
            val cv = ContentValues()
            cv.put(SonarReportsTable.REPORT_ID, record.reportId.get())
            // The stored timestamp is the insert time in epoch milliseconds, not a time taken from
            // the request.
            cv.put(SonarReportsTable.TIMESTAMP, System.currentTimeMillis())
            cv.put(SonarReportsTable.SDK_VERSION, record.sdkVersion)
            cv.put(SonarReportsTable.REPORT, createReportBody(record))
            mWritableConnection.insert(table.tableName, null, cv)
        } catch (ex: SQLiteFullException) {
            handleFatalDatabaseErrors(ex)
            return false
        } finally {
            dbLock.writeLock().unlock()
        }
        return true
    }

    override fun readReports(): List<SonarReportRecord> {
        dbLock.readLock().lock()
        // The read lock lets reads run together but keeps them apart from inserts and deletes.
        return try {
            val sql = String.format(
                Locale.ENGLISH,
                "SELECT %s FROM %s",
                selectAllFields,
                table.tableName
            )
            val cursor: Cursor = mReadableConnection.rawQuery(sql, null)
            // use closes the cursor even if parsing throws.
            cursor.use { readListFromCursor(it) }
        } catch (ex: SQLiteFullException) {
            handleFatalDatabaseErrors(ex)
            ArrayList()
        } finally {
            dbLock.readLock().unlock()
        }
    }

    /**
     * Callers must hold the write lock and pass at most sqliteMaxVariableCount ids.
     */
    private fun removeInternal(
        reportIds: List<String>
    ): Int {
        Preconditions.checkArgument(reportIds.isNotEmpty(), "reportIds must have at least one element")
        // One placeholder plus ",?" for each further id, so three ids give "reportId IN (?,?,?)".
        val selection = String.format(
                Locale.ENGLISH,
                "%s IN (?%s)",
                SonarReportsTable.REPORT_ID,
                Strings.repeat(",?", reportIds.size - 1)
        )
        val selectionArgs: Array<String?> = arrayOfNulls(reportIds.size)
        for (i in reportIds.indices) {
            selectionArgs[i] = reportIds[i].toString()
        }
        return mWritableConnection.delete(table.tableName, selection, selectionArgs)
    }

    /**
     * An empty list fails the check with IllegalArgumentException before any lock is taken.
     */
    override fun removeReports(reportIds: List<String>): Int {
        Preconditions.checkArgument(reportIds.isNotEmpty(), "reportIds must have at least one element")
        var deleted = 0
        dbLock.writeLock().lock()
        try {
            // Batching keeps each statement's bound parameters at or below 100, so 250 ids run as
            // deletes of 100, 100 and 50 under a single lock hold.
            for (subList in Lists.partition(reportIds, sqliteMaxVariableCount)) {
                deleted += removeInternal(subList)
            }
        } catch (ex: SQLiteFullException) {
            handleFatalDatabaseErrors(ex)
            // The count resets to 0 on this exception, even when earlier batches have already been
            // deleted.
            deleted = 0
        } finally {
            dbLock.writeLock().unlock()
        }
        return deleted
    }

    override fun clear(): Int {
        var deleted = 0
        dbLock.writeLock().lock()
        try {
            // A null where clause deletes every row and returns how many were removed; on a full
            // database it stays 0.
            deleted = mWritableConnection.delete(table.tableName, null, null)
        } catch (ex: SQLiteFullException) {
            handleFatalDatabaseErrors(ex)
        } finally {
            dbLock.writeLock().unlock()
        }
        return deleted
    }

    companion object {
        private const val sqliteMaxVariableCount = 100
    }
}
