/*
 * Reads string, int and long values from the current row of a cursor by column name. The strict
 * forms throw on an unknown column, and the lenient forms return a caller's default for an unknown
 * column or a NULL value.
 */
package com.amazon.avod.util;

import android.database.Cursor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads a {@link Cursor}'s current row by column name.
 */
public final class CursorUtils {
    private CursorUtils() {}

    /**
     * @throws IllegalArgumentException if the cursor has no such column.
     */
    @Nullable
    public static String getStringFromCursor(@Nonnull final Cursor cursor, @Nonnull final String column) {
        // getColumnIndexOrThrow throws for an unknown name. How a NULL or non-string value is read
        // is left to the Cursor implementation.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * @return the column's value, or {@code defaultValue} if the cursor lacks the column or it is null.
     */
    @Nullable
    public static String getStringFromCursor(@Nonnull final Cursor cursor, @Nonnull final String column,
            @Nullable final String defaultValue) {
        // getColumnIndex returns -1 for an unknown column, so the index < 0 test comes first and
        // isNull is never called with a bad index.
        final int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getString(index);
    }

    public static int getIntFromCursor(@Nonnull final Cursor cursor, @Nonnull final String column) {
        // There is no NULL check here, so what a NULL value gives depends on the Cursor
        // implementation; it may be indistinguishable from 0.
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * @return the column's value, or {@code defaultValue} if the cursor lacks the column or it is null.
     */
    public static int getIntFromCursor(@Nonnull final Cursor cursor, @Nonnull final String column, final int defaultValue) {
        final int index = cursor.getColumnIndex(column);
        // For example, a NULL column with defaultValue 3 returns 3, and a stored 0 still returns
        // 0.
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getInt(index);
    }

    public static long getLongFromCursor(@Nonnull final Cursor cursor, @Nonnull final String column) {
        // This is strict like the int version. There is no lenient long form, so callers that need
        // a default must check isNull themselves.
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }
}
