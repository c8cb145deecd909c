/*
 * Adds a TEXT column offline_keyid to the drm table as one upgrade step, logging the statement
 * before running it; existing rows are not touched.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

public class DownloadsDBUpgradeActionFrom7To8 implements UpgradeAction {
    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        // An argument that is not a SQLiteDatabase fails here with ClassCastException, which the
        // catch below does not handle.
        final SQLiteDatabase database = (SQLiteDatabase) instance;

        // Add the new column/field offline_keyid
        try {
            String addColumnStatement = DBSchemaUtils.addColumnStatement("drm", "offline_keyid", "TEXT", null);
            DLog.logf("DWNLD DB Executing SQL statement: %s", addColumnStatement);
            database.execSQL(addColumnStatement);
        } catch (final SQLException ex) {
            DLog.exceptionf(ex, "DWNLD DB Adding new column: %s", "offline_keyid");
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": adding column " + "offline_keyid";
    }
}
