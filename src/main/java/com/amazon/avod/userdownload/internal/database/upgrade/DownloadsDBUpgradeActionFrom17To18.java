/*
 * Upgrades the downloads database from version 17 to 18 by adding a relative_storage_path column
 * to the download table and filling it for existing rows. It runs the ALTER first and stops if
 * that fails. It then reads _id, storage_path and storage_path_type for the candidate rows and
 * closes the cursor. Finally, it updates each row whose file still exists at the location that
 * mDownloadLocationConfig resolves. When shouldCheckStoragePath() is true, both the query and the
 * update loop keep only paths containing the app's package name. Rows skipped by any check keep
 * NULL in the new column.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.userdownload.DownloadLocationConfig;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.util.CursorUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.io.File;

import javax.annotation.Nonnull;

/**
 *  Upgrade from DB version 17 to DB version 18 for downloads API
 *
 *  In this step, we add a new column storing the relative storage path from the actual download
 *  location.
 *
 */
public class DownloadsDBUpgradeActionFrom17To18 implements UpgradeAction {

    /**
     * mContext supplies the package name used to filter storage paths, and mDeviceProperties
     * decides whether that filter applies at all.
     */
    public final Context mContext;
    public final DeviceIdentity mDeviceProperties;
    public final DownloadLocationConfig mDownloadLocationConfig;

    public DownloadsDBUpgradeActionFrom17To18(@Nonnull final Context context,
                                              @Nonnull final DeviceIdentity deviceProperties,
                                              @Nonnull final DownloadLocationConfig downloadLocationConfig) {
        mContext = Preconditions.checkNotNull(context, "context");
        mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
        mDownloadLocationConfig = Preconditions.checkNotNull(downloadLocationConfig, "downloadLocationConfig");
    }

    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        final SQLiteDatabase database = Preconditions.checkNotNull((SQLiteDatabase) instance, "instance");

        // Add relative storage path column to download table
        try {
            final String addColumnStatement = DBSchemaUtils.addColumnStatement("download",
                    "relative_storage_path", "TEXT");
            DLog.logf("DWNLD DB Executing SQL statement: %s", addColumnStatement);
            database.execSQL(addColumnStatement);
        } catch (final SQLException ex) {
            DLog.exceptionf(ex, "DWNLD DB Failed to add new column: %s", "relative_storage_path");
            // Returning here skips the backfill, because the later updates would write to a column
            // that was never created.
            return;
        }

        final String[] columns = new String[] {"_id", "storage_path", "storage_path_type"};
        // With no check, selection and its arguments are null, so the query returns every download
        // row. With the check, the LIKE pattern matches any path containing the package name, such
        // as "%com.example.app%".
        final String selection = shouldCheckStoragePath() ? "storage_path LIKE ?" : null;
        final String[] selectionArgs = shouldCheckStoragePath() ? new String[]{"%" + mContext.getPackageName() + "%"} : null;

        // Fetch all entries; when checking the storage path, only those whose storage path contains the package name
        ImmutableSet.Builder<TableEntry> entriesToMigrate = ImmutableSet.builder();
        final Cursor cursor = database.query("download", columns, selection, selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            TableEntry tableEntry = null;

            final String entryId = CursorUtils.getStringFromCursor(cursor, "_id");
            final String absoluteStoragePath = CursorUtils.getStringFromCursor(cursor, "storage_path");
            final String absoluteStoragePathType = CursorUtils.getStringFromCursor(cursor, "storage_path_type");

            // A row missing any of the three values is dropped. Each kept row becomes a TableEntry
            // whose location is parsed by UserDownloadLocation.fromPersistenceName.
            if (!Strings.isNullOrEmpty(entryId) &&
                !Strings.isNullOrEmpty(absoluteStoragePath) &&
                !Strings.isNullOrEmpty(absoluteStoragePathType)) {
                tableEntry = new TableEntry(entryId, new File(absoluteStoragePath), UserDownloadLocation.fromPersistenceName(absoluteStoragePathType));
            }

            if (tableEntry != null) {
                entriesToMigrate.add(tableEntry);
            }
        }
        // All rows are collected before the cursor is closed, and no update runs until the cursor
        // is closed.
        cursor.close();

        // Update the downloads table with the relative storage path wherever the download exists at its storage location
        for (final TableEntry tableEntry : entriesToMigrate.build()) {
            // Repeats the query's package-name filter on the parsed path. When no check applies,
            // every collected entry passes through shouldNotCheck instead.
            final boolean shouldAndDoes = shouldCheckStoragePath() && tableEntry.mStoragePath.getAbsolutePath().contains(mContext.getPackageName());
            final boolean shouldNotCheck = !shouldCheckStoragePath();
            if (shouldAndDoes || shouldNotCheck) {
                // A null parent makes the File hold just the child name, the last segment of the
                // stored path, so "/storage/x/downloads/abc" becomes "abc". That name is the value
                // written to the new column.
                final File relativeStoragePath = new File((String) null, tableEntry.mStoragePath.getName());
                // Resolves the relative name against the entry's download location. An absent
                // result becomes null, and that row is left unchanged.
                final File absoluteStoragePath = mDownloadLocationConfig.getAbsoluteStoragePathIfAvailable(tableEntry.mLocation, relativeStoragePath).orNull();

                if (absoluteStoragePath != null && absoluteStoragePath.exists()) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("relative_storage_path", relativeStoragePath.getPath());

                    final String[] whereArgs = new String[]{tableEntry.mEntryId};

                    try {
                        // Matches the row by _id. A failed update is logged, and the loop
                        // continues with the next entry.
                        database.updateWithOnConflict("download", contentValues, "_id = ?", whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
                    } catch (final SQLException ex) {
                        DLog.exceptionf(ex, "DWNLD DB Failed to populate new column (%s) with data: %s", "relative_storage_path", relativeStoragePath);
                    }
                }
            }
        }
    }

    /**
     * Whether we should check the storage path column for the package name to identify download records that should be updated to persist the relative storage path used in the upgrade.
     * This is the case on Amazon devices only.
     */
    public final boolean shouldCheckStoragePath() {
        return mDeviceProperties.isAmazonDevice();
    }

    /**
     * Holds one download row read during the upgrade: its id, its absolute storage path as a File,
     * and its parsed download location.
     */
    public static class TableEntry {
        public final String mEntryId;
        public final File mStoragePath;
        public final UserDownloadLocation mLocation;

        public TableEntry(@Nonnull final String entryId,
                          @Nonnull final File storagePath,
                          @Nonnull final UserDownloadLocation location) {
            mEntryId = entryId;
            mStoragePath = storagePath;
            mLocation = location;
        }
    }
}
