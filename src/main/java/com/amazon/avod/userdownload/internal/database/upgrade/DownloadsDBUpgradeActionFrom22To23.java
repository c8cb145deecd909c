/*
 * Adds is_auto_download and is_fully_watched to the download table as INTEGER NOT NULL DEFAULT 0
 * columns. Existing rows therefore read 0 for both. Each column is tried on its own, so if the
 * first fails the second is still attempted.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Adds two columns to the download table: is_auto_download and is_fully_watched
 */
public class DownloadsDBUpgradeActionFrom22To23 implements UpgradeAction {

    /**
     * Iterated in the listed order by both applyUpgrade and toString, so is_auto_download is
     * always added first.
     */
    public static final ImmutableSet<String> COLUMNS = new ImmutableSet.Builder<String>()
            .add("is_auto_download")
            .add("is_fully_watched")
            .build();

    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        SQLiteDatabase database = (SQLiteDatabase) Preconditions.checkNotNull(instance, "instance");

        for (final String columnName : COLUMNS) {
            try {
                final String sql = DBSchemaUtils
                        .addColumnStatement("download", columnName, "INTEGER not null DEFAULT 0");
                DLog.logf("DWNLD DB Executing SQL statement: %s", sql);
                database.execSQL(sql);
            } catch (final SQLException e) {
                DLog.exceptionf(e, "DWNLD DB Failed to add new column: %s", columnName);
            }
        }
    }

    @Override
    public String toString() {
        // Yields "DownloadsDBUpgradeActionFrom22To23; adding columns [is_auto_download,
        // is_fully_watched]".
        return String.format(Locale.US, "%s; adding columns %s",
                DownloadsDBUpgradeActionFrom22To23.class.getSimpleName(), COLUMNS.toString());
    }
}
