/*
 * Opens the sonar_reports SQLite database through SQLiteOpenHelper at version 1 and creates the
 * report table when the database file is first made. onCreate builds a CREATE TABLE IF NOT EXISTS
 * statement from the column-name constants in SonarReportsTable and runs it inside a transaction.
 * onUpgrade does nothing, so a version bump leaves an existing schema as it is.
 */
package com.amazon.avod.sonarclientsdk.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.amazon.avod.util.DLog

/** Opens a connection to the reports database. */
class SonarReportsDBHelper(
    context: Context,
) : SQLiteOpenHelper(context, SonarDatabase.DATABASE_NAME, null, databaseVersion) {

    /**
     * Filled by getInstance; it lives on each helper object, not in the companion.
     */
    private var instance: SonarReportsDBHelper? = null

    /** Constructs the SQL statement to create the sonar reports table. */
    private val createTableSqlStatement: String
        get() = "CREATE TABLE IF NOT EXISTS " + SonarDatabase.SONAR_REPORT_TABLE.tableName + " (" +
            SonarReportsTable.REPORT_ID + " INTEGER, " +
            SonarReportsTable.SDK_VERSION + " TEXT, " +
            SonarReportsTable.TIMESTAMP + " INTEGER, " +
            SonarReportsTable.REPORT + " TEXT" +
            ");"

    /**
     * Synchronized so two threads calling on the same object cannot both construct a helper.
     */
    @Synchronized
    fun getInstance(context: Context): SonarReportsDBHelper =
        instance ?: SonarReportsDBHelper(context).also { instance = it }

    override fun onCreate(db: SQLiteDatabase) {
        val createSqlStatement = createTableSqlStatement
        // setTransactionSuccessful is reached only if execSQL does not throw, and endTransaction
        // in finally then commits or rolls back.
        db.beginTransaction()
        try {
            db.execSQL(createSqlStatement)
            DLog.logf("Sonar Records table has been created with the create statement: $createSqlStatement")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Nothing to upgrade.
    }

    companion object {
        /**
         * Passed to SQLiteOpenHelper; SonarDatabase keeps its own version constant.
         */
        private const val databaseVersion = 1
    }
}
