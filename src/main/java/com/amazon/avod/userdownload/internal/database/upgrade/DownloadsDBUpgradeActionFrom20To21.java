/*
 * Adds eight integer counters to the download table, each NOT NULL DEFAULT 0, with one statement
 * per column. Each column has its own try block, so a failing column is logged and the loop moves
 * on to the rest.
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
 * Adds the error and availability counter columns to the download table.
 */
public class DownloadsDBUpgradeActionFrom20To21 implements UpgradeAction {

    /**
     * ImmutableSet iterates in the order the names are added. Columns are therefore created, and
     * printed by toString, in exactly the order listed here.
     */
    public static final ImmutableSet<String> COLUMNS = new ImmutableSet.Builder<String>()
            .add("num_unexpected_errors_since_last_baseline")
            .add("num_by_design_errors_since_last_baseline")
            .add("num_unexpected_errors_since_completion")
            .add("num_by_design_errors_since_completion")
            .add("num_times_available_without_errors")
            .add("num_times_unavailable_with_unexpected_errors")
            .add("num_times_unavailable_with_unexpected_and_by_design_errors")
            .add("num_times_unavailable_with_by_design_errors")
            .build();

    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        SQLiteDatabase database = (SQLiteDatabase) Preconditions.checkNotNull(instance, "instance");
        // No transaction surrounds the loop. After a failure, the table can hold some of the
        // counters but not others.
        for (final String columnName : COLUMNS) {
            try {
                final String sql =
                        DBSchemaUtils.addColumnStatement("download", columnName, "INTEGER NOT NULL DEFAULT 0");
                DLog.logf("DWNLD DB Executing SQL statement: %s", sql);
                database.execSQL(sql);
            } catch (final SQLException e) {
                DLog.exceptionf(e, "DWNLD DB Failed to add new column: %s", columnName);
            }
        }
    }

    @Override
    public String toString() {
        // Prints the set through its own toString, for example
        // "DownloadsDBUpgradeActionFrom20To21; adding columns
        // [num_unexpected_errors_since_last_baseline, ...]".
        return String.format(Locale.US, "%s; adding columns %s",
                DownloadsDBUpgradeActionFrom20To21.class.getSimpleName(), COLUMNS.toString());
    }
}
