/*
 * Finds or creates an entry in MediaStore's Downloads collection by display name and opens it for
 * writing. openOutputStream first looks the name up through getContentUri, inserts a new row only
 * when nothing matches, and then opens whatever URI it ends up with.
 */
package com.amazon.avod.fileio;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads and writes files of the shared Downloads collection through MediaStore, the way shared
 * storage is reached from Android Q on.
 */
public class MediaStoreFileUtil {
    /**
     * @return the content URI of the file of that name in the Downloads collection, or null if there is none
     */
    @Nullable
    public Uri getContentUri(@Nonnull final String fileName, @Nonnull final ContentResolver resolver) {
        final Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        // Only the _ID column is fetched, and DISPLAY_NAME must match exactly through a bound
        // argument. Try-with-resources closes the cursor on every path.
        try (Cursor cursor = resolver.query(collection, new String[] {MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[] {fileName}, null)) {
            // A null cursor or an empty result gives null, and when several rows match the first
            // one wins. The id is appended to the collection URI, so id 42 gives that URI ending
            // in /42.
            return cursor != null && cursor.moveToFirst()
                    ? ContentUris.withAppendedId(collection, cursor.getLong(0))
                    : null;
        }
    }

    /**
     * Opens the file of that name in the Downloads collection for writing, creating it if needed.
     *
     * @param mimeType the type of a new file, or null to leave it to MediaStore
     * @return the stream, or null if the file could not be created
     */
    @Nullable
    public OutputStream openOutputStream(@Nonnull final String fileName, @Nonnull final Context context,
            @Nullable final String mimeType) throws FileNotFoundException {
        final ContentResolver resolver = context.getContentResolver();
        Uri uri = getContentUri(fileName, resolver);
        if (uri == null) {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            // A null mimeType is stored as a null column value.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // insert can return null, and then the method returns null instead of a stream.
            uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        }
        return uri == null ? null : resolver.openOutputStream(uri);
    }
}
