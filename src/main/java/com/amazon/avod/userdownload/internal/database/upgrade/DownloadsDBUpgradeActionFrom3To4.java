/*
 * Adds mpaa_rating and directors to the title table as NOT NULL TEXT columns defaulting to an
 * empty string, so existing titles read ''. Unlike the per-column upgrades, one try block wraps
 * the whole loop. A failure on the first column therefore skips the second.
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
 * Adds the MPAA rating and directors columns to the title table.
 */
public class DownloadsDBUpgradeActionFrom3To4 implements UpgradeAction {

    /**
     * ImmutableMap keeps insertion order, so mpaa_rating is always added before directors and is
     * listed first by toString.
     */
    public static final Map<String, String> NEW_COLUMNS = new ImmutableMap.Builder<String, String>()
            .put("mpaa_rating", "TEXT not null DEFAULT ''")
            .put("directors", "TEXT not null DEFAULT ''")
            .build();

    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        SQLiteDatabase database = (SQLiteDatabase) Preconditions.checkNotNull(instance, "instance");

        // Tracks the column currently being added, so the catch can name the one whose statement
        // failed.
        String columnName = "N/A";

        try {
            for (final Map.Entry<String, String> entry : NEW_COLUMNS.entrySet()) {
                columnName = entry.getKey();
                final String sql = DBSchemaUtils
                        .addColumnStatement("title", entry.getKey(), entry.getValue());

                DLog.logf("DWNLD DB Executing SQL statement: %s", sql);
                database.execSQL(sql);
            }
        } catch (final SQLException e) {
            DLog.exceptionf(e, "DWNLD DB Failed to add new column: %s", columnName);
        }
    }

    @Override
    public String toString() {
        // Example output: "DownloadsDBUpgradeActionFrom3To4: adding columns
        // mpaa_rating,directors".
        return DownloadsDBUpgradeActionFrom3To4.class.getSimpleName() + ": adding columns "
                + Joiner.on(",").join(NEW_COLUMNS.keySet());
    }
}
