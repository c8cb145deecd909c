/*
 * Builds the pre-cache table on in-memory SQLite databases and checks it in two ways. The first
 * test creates the current table with its columns, constraints and indexes, and shows that a
 * second row for the same title and start position replaces the first. The second test runs
 * CachedContentDatabaseUpgradeManager one step at a time on a bare table to learn which columns
 * each step adds. From that it rebuilds the schema of every older version and upgrades each one to
 * CURRENT_VERSION, checking the columns and that an existing row survives. Both tests compare
 * column sets read through columns().
 */
package com.amazon.avod.media.contentcache.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.google.common.collect.ImmutableList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The pre-cache database: its current table and the upgrade steps from every older schema. */
@RunWith(RobolectricTestRunner.class)
public class CachedContentDatabaseTest {
    private static final String TABLE = "cached_content_table";
    /**
     * Steps run from 1→2 up to 22→23, so the probe records 22 sets of added columns.
     */
    private static final int CURRENT_VERSION = 23;

    @Test
    public void currentTableKeepsOneRowPerCachedTitleAndPosition() {
        // A null path gives an in-memory database that exists only while it is open.
        final SQLiteDatabase db = SQLiteDatabase.create(null);
        final CachedContentTable table = new CachedContentTable();
        db.execSQL(DBSchemaUtils.createTableStatement(TABLE, table.getColumns(), table.getConstraints()));
        for (final Map.Entry<String, String> index : table.getIndexes().entrySet()) {
            db.execSQL(DBSchemaUtils.createIndexStatement(TABLE, index.getKey(), index.getValue()));
        }

        // The first two rows share a title and start position "0". insertOrThrow does not throw on
        // the second, so the table's constraints resolve the clash without an error.
        db.insertOrThrow(TABLE, null, title("amzn1.title", "0", "Queued"));
        db.insertOrThrow(TABLE, null, title("amzn1.title", "0", "Cached"));
        db.insertOrThrow(TABLE, null, title("amzn1.title", "60000", "Queued"));

        try (Cursor cursor = db.query(TABLE, new String[] {"start_position", "status"}, "title_id = ?",
                new String[] {"amzn1.title"}, null, null, "start_position")) {
            // Two rows remain, ordered by start_position, and the first is the later "Cached" row.
            // The "Queued" row at "0" was replaced rather than kept.
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Cached", cursor.getString(1));
        }
        assertEquals(table.getColumns().keySet(), columns(db));
    }

    @Test
    public void everyOlderSchemaUpgradesToTheCurrentColumnsAndKeepsItsRows() {
        final Map<String, String> current = new CachedContentTable().getColumns();
        // Learn what each step adds by running the steps one at a time on a bare table.
        final SQLiteDatabase probe = SQLiteDatabase.create(null);
        // The table starts with only _id, so every other column the probe ends with was added by
        // some step.
        probe.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER primary key autoincrement)");
        final List<Set<String>> added = new ArrayList<>();
        for (int version = 1; version < CURRENT_VERSION; version++) {
            final Set<String> before = columns(probe);
            // Each call runs one step, from version to version + 1, so the difference between
            // before and after belongs to that step alone.
            new CachedContentDatabaseUpgradeManager().upgrade(probe, version, version + 1);
            final Set<String> after = columns(probe);
            // removeAll leaves only the columns this step created.
            after.removeAll(before);
            assertFalse("step from " + version + " adds nothing", after.isEmpty());
            added.add(after);
        }
        // Current columns that no step adds must already exist at version 1, so this is the schema
        // the version 1 table starts from.
        final Set<String> oldest = new LinkedHashSet<>(current.keySet());
        for (final Set<String> step : added) {
            oldest.removeAll(step);
        }

        for (int version = 1; version < CURRENT_VERSION; version++) {
            final Map<String, String> schema = new LinkedHashMap<>();
            for (final String column : current.keySet()) {
                // Version v holds the oldest columns plus those added by steps 1→2 through
                // (v-1)→v, which sit at indexes 0 to v-2 of added. For example, version 3 gets
                // oldest plus added[0] and added[1], and version 1 gets oldest alone.
                boolean present = oldest.contains(column);
                for (int step = 0; step < version - 1; step++) {
                    present |= added.get(step).contains(column);
                }
                if (present) {
                    schema.put(column, current.get(column));
                }
            }
            final SQLiteDatabase db = SQLiteDatabase.create(null);
            // Column types come from the current table and no constraints are applied, so only
            // column presence differs between versions.
            db.execSQL(DBSchemaUtils.createTableStatement(TABLE, schema, ImmutableList.of()));
            final ContentValues row = new ContentValues();
            // title_id has to be among the oldest columns for this insert to succeed at every
            // version.
            row.put("title_id", "amzn1.old");
            db.insertOrThrow(TABLE, null, row);

            // A single call runs every step from this version up to CURRENT_VERSION.
            new CachedContentDatabaseUpgradeManager().upgrade(db, version, CURRENT_VERSION);

            // The version number in the message names which starting schema failed.
            assertEquals("from " + version, current.keySet(), columns(db));
            try (Cursor cursor = db.query(TABLE, new String[] {"title_id"}, null, null, null, null, null)) {
                cursor.moveToFirst();
                // The row written before the upgrade is still readable, so the steps keep existing
                // data.
                assertEquals("amzn1.old", cursor.getString(0));
            }
        }
    }

    private static ContentValues title(final String titleId, final String startPosition, final String status) {
        final ContentValues values = new ContentValues();
        values.put("title_id", titleId);
        values.put("is_trailer", "false");
        values.put("start_position", startPosition);
        values.put("audio_track_ids", "[]");
        values.put("status", status);
        return values;
    }

    private static Set<String> columns(final SQLiteDatabase db) {
        final Set<String> columns = new LinkedHashSet<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + TABLE + ")", null)) {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(1));
            }
        }
        return columns;
    }
}
