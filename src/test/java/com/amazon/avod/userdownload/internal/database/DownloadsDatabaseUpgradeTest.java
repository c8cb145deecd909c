/*
 * Checks the downloads database upgrades on in-memory SQLite databases. The first test builds the
 * tables for each source version from that version's column maps. It runs the one step for that
 * version and compares the resulting columns with the next version's maps. The second test runs
 * the playback downloads upgrade manager over a range of versions. It checks the added columns,
 * their order, and that an existing row survives.
 */
package com.amazon.avod.userdownload.internal.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.userdownload.internal.database.upgrade.*;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The upgrade steps of the downloads databases, each applied to the schema of the version it starts from. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsDatabaseUpgradeTest {
    /**
     * A fixed non-Amazon, third-party device identity, given to the 10-to-11 step.
     */
    private static final DeviceIdentity OTHER_DEVICE = new DeviceIdentity() {
        public String getDeviceId() { return "device"; }
        public String getDeviceTypeId() { return "type"; }
        public boolean isAmazonDevice() { return false; }
        public boolean isThirdParty() { return true; }
        public String getAppPackageName() { return "app"; }
        public String getAppVersionName() { return "1.0"; }
        public int getAppMajorVersion() { return 1; }
        public void waitOnInitialized() { }
    };

    @Test
    public void eachStepBringsTheTablesToTheNextVersionsColumns() {
        // Keyed by the version each step starts from; versions 8, 13 and 17 have no entry and are
        // not checked.
        final ImmutableMap<Integer, UpgradeAction> steps = new ImmutableMap.Builder<Integer, UpgradeAction>()
                .put(1, new DownloadsDBUpgradeActionFrom1To2()).put(2, new DownloadsDBUpgradeActionFrom2To3())
                .put(3, new DownloadsDBUpgradeActionFrom3To4()).put(4, new DownloadsDBUpgradeActionFrom4To5())
                .put(5, new DownloadsDBUpgradeActionFrom5To6())
                .put(6, new DownloadsDBUpgradeActionFrom6To7(new AppUidManager()))
                .put(7, new DownloadsDBUpgradeActionFrom7To8()).put(9, new DownloadsDBUpgradeActionFrom9To10())
                .put(10, new DownloadsDBUpgradeActionFrom10To11(OTHER_DEVICE))
                .put(11, new DownloadsDBUpgradeActionFrom11To12()).put(12, new DownloadsDBUpgradeActionFrom12To13())
                .put(14, new DownloadsDBUpgradeActionFrom14To15()).put(15, new DownloadsDBUpgradeActionFrom15To16())
                .put(16, new DownloadsDBUpgradeActionFrom16To17()).put(18, new DownloadsDBUpgradeActionFrom18To19())
                .put(19, new DownloadsDBUpgradeActionFrom19To20()).put(20, new DownloadsDBUpgradeActionFrom20To21())
                .put(21, new DownloadsDBUpgradeActionFrom21To22()).put(22, new DownloadsDBUpgradeActionFrom22To23())
                .put(23, new DownloadsDBUpgradeActionFrom23To24())
                .build();
        for (final Map.Entry<Integer, UpgradeAction> step : steps.entrySet()) {
            final int from = step.getKey();
            // A fresh in-memory database for each step, so no step sees another step's changes.
            final SQLiteDatabase db = SQLiteDatabase.create(null);
            // Tables are built from the source version's column maps; the season table always has
            // just season_asin.
            create(db, "download", DownloadsTable.getColumnsForVersion(from));
            create(db, "title", TitleMetadataTable.getColumnsForVersion(from));
            create(db, "drm", DrmTable.getColumnsForVersion(from));
            create(db, "season", ImmutableMap.of("season_asin", "TEXT"));

            step.getValue().applyUpgrade(db);

            // The step's toString names the failing step in the assertion messages.
            final String message = step.getValue().toString();
            // Added columns come last, whatever their place in the table's column map.
            assertEquals(message, columns(DownloadsTable.getColumnsForVersion(from + 1)), set(db, "download"));
            assertEquals(message, columns(TitleMetadataTable.getColumnsForVersion(from + 1)), set(db, "title"));
            assertEquals(message, columns(DrmTable.getColumnsForVersion(from + 1)), set(db, "drm"));
            // The 21-to-22 step also creates download_display_messages, which is checked against
            // version 22's columns.
            if (from == 21) {
                assertEquals(columns(DownloadDisplayMessagesTable.getColumnsForVersion(22)),
                        set(db, "download_display_messages"));
            }
            db.close();
        }
    }

    @Test
    public void playbackDownloadsUpgradeAddsEachLaterColumnOnceAndKeepsRows() {
        final SQLiteDatabase db = SQLiteDatabase.create(null);
        // A table with only the primary key and the download state, holding one downloaded row.
        create(db, "playback_download", ImmutableMap.of("offer_asin", "TEXT PRIMARY KEY", "download_state", "TEXT"));
        db.execSQL("INSERT INTO playback_download (offer_asin, download_state) VALUES (?, ?)",
                new Object[] {"B00TITLE", "Downloaded"});

        new PlaybackDownloadsDatabaseUpgradeManager().upgrade(db, 27, 31);

        // Checked as an ordered list: existing columns stay first, the three added ones follow in
        // order, and each appears once.
        assertEquals(ImmutableList.of("offer_asin", "download_state", "is_ready_to_watch", "actual_runtime_ms",
                "cuepoint_playlist"), columns(db, "playback_download"));
        final Cursor cursor = db.rawQuery("SELECT download_state, is_ready_to_watch FROM playback_download", null);
        cursor.moveToFirst();
        assertEquals("Downloaded", cursor.getString(0));
        // The kept row reads 0 for the added is_ready_to_watch column.
        assertEquals(0, cursor.getInt(1));
        cursor.close();

        // Starting at 29 adds only cuepoint_playlist, so the other two columns come from steps
        // that start before 29: 27 to 31 adds three columns, 29 to 31 adds one.
        final SQLiteDatabase db30 = SQLiteDatabase.create(null);
        create(db30, "playback_download", ImmutableMap.of("offer_asin", "TEXT PRIMARY KEY"));
        new PlaybackDownloadsDatabaseUpgradeManager().upgrade(db30, 29, 31);
        assertEquals(ImmutableList.of("offer_asin", "cuepoint_playlist"), columns(db30, "playback_download"));
        db.close();
        db30.close();
    }

    private static void create(final SQLiteDatabase db, final String table, final Map<String, String> columns) {
        // Builds the CREATE TABLE statement from the column map, with no constraints.
        db.execSQL(DBSchemaUtils.createTableStatement(table, columns, ImmutableList.<DBConstraint>of()));
    }

    private static Set<String> columns(final Map<String, String> columns) {
        // Column names in the map's own order.
        return columns.keySet();
    }

    private static Set<String> set(final SQLiteDatabase db, final String table) {
        // Held as a set, so the comparison with a map's key set ignores column order.
        return ImmutableSet.copyOf(columns(db, table));
    }

    private static List<String> columns(final SQLiteDatabase db, final String table) {
        final List<String> names = new ArrayList<>();
        final Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        }
        cursor.close();
        return names;
    }
}
