package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 *  Upgrade from DB version 16 to DB version 17 for downloads API
 *
 *  In this step, we add new columns for the 16:9 image url, caption availability and AMR rating for each title.
 *  Also adds the 16:9 image url column to the season table.
 *
 */
public class DownloadsDBUpgradeActionFrom16To17 implements UpgradeAction {
    // The v17 added title columns
    public static final ImmutableMap<String, String> NEW_TITLE_METADATA_COLUMNS =
            new ImmutableMap.Builder<String, String>()
                    .put("image_url_16x9", "TEXT")
                    .put("has_captions", "INTEGER not null DEFAULT '0'")
                    .put("amr_rating", "TEXT")
                    .build();

    /**
     * Adds season.season_image_url_16x9 and the three version 17 title columns, one statement
     * each. The title definitions must match TitleMetadataTable for version 17.
     */
    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        final SQLiteDatabase database = (SQLiteDatabase) Preconditions.checkNotNull(instance, "instance");

        // Add 16:9 season image URL
        try {
            final String addColumnStatement = DBSchemaUtils.addColumnStatement("season",
                    "season_image_url_16x9", "TEXT");
            DLog.logf("DWNLD DB Executing SQL statement: %s", addColumnStatement);
            database.execSQL(addColumnStatement);
        } catch (final SQLException ex) {
            DLog.exceptionf(ex, "DWNLD DB Failed to add new column: %s", "season_image_url_16x9");
        }

        // Add the new columns to the title metadata table
        for (String column : NEW_TITLE_METADATA_COLUMNS.keySet()) {
            // Each column has its own try block, so a failed column is logged and the remaining
            // ones are still attempted.
            try {
                // has_captions is NOT NULL, so SQLite requires its '0' default for rows already
                // present.
                final String addColumnStatement = DBSchemaUtils.addColumnStatement("title",
                        column, NEW_TITLE_METADATA_COLUMNS.get(column));
                DLog.logf("DWNLD DB Executing SQL statement: %s", addColumnStatement);
                database.execSQL(addColumnStatement);
            } catch (final SQLException ex) {
                DLog.exceptionf(ex, "DWNLD DB Failed to add new column: %s", column);
            }
        }
    }

    @Override
    public String toString() {
        // With two arguments, Joiner treats the key set as one object, so this renders as
        // "[image_url_16x9, has_captions, amr_rating],season_image_url_16x9".
        return DownloadsDBUpgradeActionFrom16To17.class.getSimpleName() + ": adding columns " +
        Joiner.on(",").join(NEW_TITLE_METADATA_COLUMNS.keySet(), "season_image_url_16x9");
    }
}
