/*
 * Runs the statements that drop a column against an in-memory SQLite table, executing them one by
 * one in the order returned. It then checks that the row survives with its kept value, that the
 * dropped column is gone and that the index named in the map exists afterwards.
 */
package com.amazon.avod.db.util;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBSchemaUtilsTest {
    /** Dropping a column keeps the rows and the kept columns' values, and the table's indexes come back. */
    @Test
    public void droppedColumnKeepsRowsAndIndexes() {
        // A null path opens a database held only in memory, so every run starts with no tables.
        final SQLiteDatabase database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE download (_id INTEGER PRIMARY KEY, asin TEXT, old TEXT)");
        database.execSQL("INSERT INTO download VALUES (7, 'B01', 'x')");

        // Only the columns listed here, with their type declarations, are kept; old is left out,
        // which is what drops it.
        final ImmutableMap<String, String> kept = ImmutableMap.of("_id", "INTEGER PRIMARY KEY", "asin", "TEXT");
        for (final String statement : DBSchemaUtils.dropColumnStatements("download", kept, ImmutableList.of(),
                ImmutableMap.of("download_asin", "(asin)"))) {
            database.execSQL(statement);
        }

        try (Cursor cursor = database.rawQuery("SELECT * FROM download", null)) {
            // Two columns remain, _id and asin, so old is no longer part of the table.
            assertEquals(2, cursor.getColumnCount());
            cursor.moveToFirst();
            assertEquals("B01", cursor.getString(cursor.getColumnIndexOrThrow("asin")));
        }
        // The index is looked up by name in sqlite_master; the table had no index before, so it
        // must have been created by the statements.
        try (Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'index' AND name = ?",
                new String[] {"download_asin"})) {
            assertEquals(1, cursor.getCount());
        }
    }
}
