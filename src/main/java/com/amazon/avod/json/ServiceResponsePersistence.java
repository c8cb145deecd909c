package com.amazon.avod.json;

import android.os.Environment;

import com.amazon.avod.util.DLog;
import com.google.common.io.Files;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Handles persisting the response to persistence for debugging purposes.
 */
public class ServiceResponsePersistence {
    /**
     * A run of disallowed characters becomes one underscore: "a/b c.json" turns into "a_b_c.json".
     */
    public static final Pattern INVALID_FILENAME_CHARACTERS_PATTERN = Pattern.compile("[^a-zA-Z0-9\\.\\-\\_]+");
    /**
     * Resolved once, at class load.
     */
    public static final String AVOD_SERVER_RESPONSES_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "avodServerResponses";

    /**
     * Persists the byte[] object to disk within the external storage directory.  Characters that are not valid
     * in a filename are replaced with underscores.
     *
     * @param object object to save to disk
     * @param saveFilename name of the file to write
     */
    public static void persistToDisk(final byte[] object, final String saveFilename) {
        // '/' is also replaced, so every file lands directly in avodServerResponses.
        File persistedInfoFile = new File(AVOD_SERVER_RESPONSES_PATH, INVALID_FILENAME_CHARACTERS_PATTERN.matcher(saveFilename).replaceAll("_"));
        try {
            Files.createParentDirs(persistedInfoFile);
            // Overwrites an existing file of the same name.
            Files.write(object, persistedInfoFile);
        } catch (final Exception e) {
            // Logs the name as given, before sanitising.
            DLog.exceptionf(e, "Json response persist failed! File: %s", saveFilename);
        }
    }
}
