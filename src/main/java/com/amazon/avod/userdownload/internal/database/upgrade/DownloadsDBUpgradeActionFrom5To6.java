/*
 * Adds six timing columns to the download table in map order: four execution fields and two queue
 * fields. The duration columns are NOT NULL with default '0', while the two timestamp columns
 * default to null. Existing rows therefore read as zero time spent and no timestamp recorded. One
 * try block wraps the loop, so the first failing column stops the rest.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Adds columns to the download table that track how long a download was active, inactive,
 * disabled and queued, along with the execution and queued timestamps.
 */
public class DownloadsDBUpgradeActionFrom5To6 implements UpgradeAction {

    /**
     * ImmutableMap iterates in the order the entries are put here. That fixes the order in which
     * the columns are added, logged and listed by toString.
     */
    public static final Map<String, String> NEW_COLUMNS = new ImmutableMap.Builder<String, String>()
            .put("execution_active_duration_ms", "INTEGER not null DEFAULT '0'")
            .put("execution_inactive_duration_ms", "INTEGER not null DEFAULT '0'")
            .put("execution_disabled_duration_ms", "INTEGER not null DEFAULT '0'")
            .put("execution_timestamp_ms", "INTEGER DEFAULT null")
            .put("queued_duration_ms", "INTEGER not null DEFAULT '0'")
            .put("queued_timestamp_ms", "INTEGER DEFAULT null")
            .build();

    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        SQLiteDatabase database = (SQLiteDatabase) Preconditions.checkNotNull(instance, "instance");

        // Updated before each statement, so the catch logs the name of the column whose statement
        // failed.
        String columnName = "N/A";
        try {
            for (final Map.Entry<String, String> entry : NEW_COLUMNS.entrySet()) {
                columnName = entry.getKey();
                final String sql = DBSchemaUtils.addColumnStatement("download", entry.getKey(), entry.getValue());

                DLog.logf("DWNLD DB Executing SQL statement: %s", sql);
                database.execSQL(sql);
            }
        } catch (final SQLException e) {
            DLog.exceptionf(e, "DWNLD DB Failed to add new column: %s", columnName);
        }
    }

    @Override
    public String toString() {
        // Joins the keys with bare commas, for example "DownloadsDBUpgradeActionFrom5To6: adding
        // columns execution_active_duration_ms,execution_inactive_duration_ms,...".
        return DownloadsDBUpgradeActionFrom5To6.class.getSimpleName() + ": adding columns "
                + Joiner.on(",").join(NEW_COLUMNS.keySet());
    }
}
