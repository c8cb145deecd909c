/*
 * Adds a furthest_milestone INTEGER column to the download table and seeds it, all in one
 * transaction. Rows that are downloaded, or nearly fully downloaded, first get is_ready_to_watch
 * set to 2. Then furthest_milestone copies is_ready_to_watch for every row. The statements run in
 * list order, and the copy depends on that order so finished downloads carry 2 into the new
 * column.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Adds a new completion tracking column to a table. Performs automatic upgrade by updating
 * existing rows in the download table.
 */
public class DownloadsDBUpgradeActionFrom19To20 implements UpgradeAction {

    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        SQLiteDatabase database = (SQLiteDatabase) Preconditions.checkNotNull(instance, "instance");

        // The statements are collected first so the loop below runs them in insertion order.
        final ImmutableList.Builder<String> statementsBuilder = new ImmutableList.Builder<>();
        final String addColumnSql =
                DBSchemaUtils.addColumnStatement("download", "furthest_milestone", "INTEGER not null DEFAULT 0");
        statementsBuilder.add(addColumnSql);
        // The percent test accepts anything above 99.9999. A row at 100, or at 99.99995, counts as
        // complete even when its state is not 'Downloaded'.
        statementsBuilder.add("update download set is_ready_to_watch = 2 where download_state = 'Downloaded' or percent_downloaded > 99.9999");
        // The furthest milestone starts out as the current ready-to-watch value.
        statementsBuilder.add("update download set furthest_milestone = is_ready_to_watch");
        final ImmutableList<String> statements = statementsBuilder.build();

        try {
            // Unless setTransactionSuccessful is reached, SQLite on Android rolls back everything
            // since beginTransaction, including the added column. A failing statement therefore
            // leaves the table as it was before the upgrade.
            database.beginTransaction();
            for (final String statement : statements) {
                DLog.logf("DWNLD DB Executing SQL statement: %s", statement);
                database.execSQL(statement);
            }
            database.setTransactionSuccessful();
        } catch (final SQLException e) {
            DLog.exceptionf(e, "DWNLD DB Failed upgrade: %s", this);
        } finally {
            // Runs on both the success and the failure path. It commits when the success mark was
            // set and rolls back otherwise.
            database.endTransaction();
        }
    }

    @Override
    public String toString() {
        return DownloadsDBUpgradeActionFrom19To20.class.getSimpleName() + ": updating completion tracking";
    }
}
