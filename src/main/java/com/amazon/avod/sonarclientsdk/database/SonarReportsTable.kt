/*
 * Describes the sonar_report table to the DBTable framework: its name, four columns with their SQL
 * types, two indexes, no constraints and no cleanup clause. The column-name constants in the
 * companion are also used by SonarReportsDBHelper's create statement and by the DAO's queries, so
 * renaming one changes every place that builds SQL from it.
 */
package com.amazon.avod.sonarclientsdk.database

import com.amazon.avod.db.DBConstraint
import com.amazon.avod.db.DBTable
import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableMap

/** Table definition for storing information about requests to analyze sonar reports. */
class SonarReportsTable : DBTable {

    override fun getTableName(): String {
        return TABLE_NAME
    }

    override fun getColumns(): ImmutableMap<String, String> {
        return mColumns
    }

    override fun getConstraints(): ImmutableList<DBConstraint> {
        return ImmutableList.of()
    }

    override fun getIndexes(): ImmutableMap<String, String> {
        return mIndexes
    }

    /**
     * Null means the table offers no where clause for cleanup.
     */
    override fun getCleanUpWhereClause(): String? {
        return null
    }

    companion object {
        const val REPORT_ID = "reportId"
        const val SDK_VERSION = "sdkVersion"
        const val TIMESTAMP = "timestamp"
        const val REPORT = "report"
        private const val TABLE_NAME = "sonar_report"
    }

    /**
     * Keys are column names and values their SQL types; ImmutableMap keeps insertion order, so
     * columns come out in the order they are put here.
     */
    private val mColumns: ImmutableMap<String, String> = ImmutableMap.Builder<String, String>().apply {
        put(
            REPORT_ID,
            "TEXT NOT NULL"
        )
        put(SDK_VERSION, "TEXT")
        put(TIMESTAMP, "INTEGER NOT NULL")
        put(REPORT, "TEXT NOT NULL")
    }.build()

    /**
     * Each index is keyed by column and its value is the parenthesised column list, such as
     * "(timestamp)".
     */
    private val mIndexes: ImmutableMap<String, String> = ImmutableMap.Builder<String, String>().apply {
        put(REPORT_ID, "(" + REPORT_ID + ")")
        put(TIMESTAMP, "(" + TIMESTAMP + ")")
    }.build()
}
