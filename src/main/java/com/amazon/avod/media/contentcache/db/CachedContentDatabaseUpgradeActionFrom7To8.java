/*
 * Adds the audio_track_ids column with a default value to cached_content_table. applyUpgrade uses
 * the four-argument DBSchemaUtils overload to build the statement, logs it and runs it on the
 * given SQLiteDatabase.
 */
package com.amazon.avod.media.contentcache.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;

/**
 * Upgrades from version 7 to 8, adding the 'audio_track_ids' column to the {@link CachedContentTable} table.
 */
public class CachedContentDatabaseUpgradeActionFrom7To8 implements UpgradeAction {
    
    /** The column to be added to the table. */
    private static final String COLUMN_NAME = "audio_track_ids";
    private static final String COLUMN_TYPE = "STRING";
    /**
     * "[]" goes to the four-argument addColumnStatement as the column's default value, unlike the
     * other steps, which pass none.
     */
    private static final String DEFAULT = "[]";

    @Override
    public void applyUpgrade(final Object database) {
        // A non-SQLiteDatabase argument throws ClassCastException here.
        final SQLiteDatabase sqLiteDatabase = (SQLiteDatabase) database;
        try {
            final String addColumnSQL = DBSchemaUtils.addColumnStatement(
                    "cached_content_table", COLUMN_NAME,
                    COLUMN_TYPE, DEFAULT);
            DLog.logf("Executing SQL statement: %s", addColumnSQL);
            sqLiteDatabase.execSQL(addColumnSQL);
        } catch (SQLException ex) {
            // An SQLException is only logged; the caller gets a normal return.
            DLog.exceptionf(ex, "Adding new v8 column: %s", COLUMN_NAME);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": adding column " + COLUMN_NAME;
    }

}
