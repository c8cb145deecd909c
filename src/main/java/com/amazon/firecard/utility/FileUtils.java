package com.amazon.firecard.utility;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class provides file operation related utilities
 */
public final class FileUtils {
    private FileUtils() {

    }

    /**
     * Reads the contents of a file from the assets and returns them in a String
     *
     * @param context the context for the Android application
     * @param file the file to read, cannot be null
     * @return the contents of the file
     *
     * @throws IOException if an I/O error occur reading or closing the file
     */
    public static String getAssetFileContents(final Context context, final String file)
            throws IOException {
        // Both resources close in reverse order, even when reading fails.
        try (final InputStream inputStream = context.getAssets().open(file);
             final BufferedReader bufferedReader =
                     new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {

            final StringBuilder stringBuilder = new StringBuilder();
            String currentLine;

            // readLine strips line terminators and lines are joined without a separator, so "a\nb"
            // yields "ab".
            while ((currentLine = bufferedReader.readLine()) != null) {
                stringBuilder.append(currentLine);
            }

            return stringBuilder.toString();
        }
    }
}
