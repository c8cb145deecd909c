/*
 * Adds last_refresh_sec to the drm table, then creates download_display_messages from the
 * version-22 column definitions plus a secondary key constraint. The table step is reached only
 * after the column succeeds, because a failed column returns early. A failed table creation is
 * logged without undoing the column.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.userdownload.internal.database.DownloadDisplayMessagesTable;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 * Adds a new column 'last_refresh_sec' to the drm table and creates the download_display_messages table.
 */
public class DownloadsDBUpgradeActionFrom21To22 implements UpgradeAction {

    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        SQLiteDatabase database = (SQLiteDatabase) Preconditions.checkNotNull(instance, "instance");
        try {
            final String sql = DBSchemaUtils.addColumnStatement("drm", "last_refresh_sec", "INTEGER NOT NULL DEFAULT 0");
            DLog.logf("DWNLD DB Executing SQL statement: %s", sql);
            database.execSQL(sql);
        } catch (final SQLException e) {
            DLog.exceptionf(e, "DWNLD DB Failed to add new column: %s", "last_refresh_sec");
            // This early return keeps the table step from running when the drm column could not be
            // added.
            return;
        }

        // Add the display message table.
        try {
            // Asks DownloadDisplayMessagesTable for the columns of version 22 specifically, so
            // this step builds the table as defined at schema 22.
            final ImmutableMap<String, String> fieldDefinitions = DownloadDisplayMessagesTable.getColumnsForVersion(22);
            final ImmutableList.Builder<DBConstraint> constraintsBuilder = new ImmutableList.Builder<>();
            // The constraint list holds this single entry, so the secondary key constraint is the
            // only one the new table gets.
            constraintsBuilder.add(DownloadDisplayMessagesTable.Constraints_V22.SECONDARY_KEY_CONSTRAINT);
            final String deleteSQL = DBSchemaUtils.createTableStatement("download_display_messages", fieldDefinitions, constraintsBuilder.build());
            DLog.logf("DWNLD DB Executing SQL statement: %s", deleteSQL);
            database.execSQL(deleteSQL);
        } catch (final SQLException e) {
            DLog.exceptionf(e, "DWNLD DB Failed to add new table: %s", "download_display_messages");
        }
    }

    @Override
    public String toString() {
        return DownloadsDBUpgradeActionFrom21To22.class.getSimpleName() + ": adding column " +
                "last_refresh_sec" + ", adding table " + "download_display_messages";
    }
}
