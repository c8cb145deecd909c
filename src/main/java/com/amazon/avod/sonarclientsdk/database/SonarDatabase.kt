package com.amazon.avod.sonarclientsdk.database

import com.amazon.avod.db.ADatabaseInstance

/** A database to store Sonar report analyze requests in. */
class SonarDatabase :
    ADatabaseInstance(DATABASE_NAME, DATABASE_VERSION, DATABASE_SCOPE) {

    /**
     * Registers the reports table when the database is constructed, so every instance carries it.
     */
    init {
        addTable(SONAR_REPORT_TABLE)
    }

    /** Returns this database instance. */
    fun getInstance(): SonarDatabase {
        return this
    }

    companion object {
        /**
         * Public because SonarReportsDBHelper opens its SQLite file under this same name.
         */
        const val DATABASE_NAME = "sonar_reports"
        private const val DATABASE_VERSION = 1
        private val DATABASE_SCOPE = ADatabaseInstance.Scope.GLOBAL
        val SONAR_REPORT_TABLE = SonarReportsTable()
    }
}
