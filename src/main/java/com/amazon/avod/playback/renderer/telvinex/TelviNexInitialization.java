/*
 * Copies the device's preferred-ABI native libraries out of the app's own APK into one of several
 * candidate library directories, and records the asset release number in a sentinel file so later
 * runs can skip the copy. initialize first scans the candidate paths in preference order and stops
 * at the first whose sentinel begins with the current version, case-insensitively. If none
 * matches, it runs initializePath on each path in the same order until one succeeds: empty the
 * directory, extract the lib/<abi> entries, then write the sentinel. All members are static and
 * share no mutable state.
 */
package com.amazon.avod.playback.renderer.telvinex;

import android.content.Context;
import android.os.Build;

import com.amazon.avod.media.framework.libraries.LibraryPathResolver;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Handles the steps required for the initialization of the visual on player by copying any required native libraries. */
public class TelviNexInitialization {
    /**
     * Marker file written into a library directory; whether it exists and what it holds decide if
     * that directory must be extracted again.
     */
    public static final String LIB_SENTINEL_FILE = "libInit.so";
    public static final String RELEASE_NUMBER_FILE = "release_number";
    public static final Charset UTF_8_CHARSET = Charset.forName("UTF8");
    public static final String LIB_DIRECTORY_NAME = "lib";
    /**
     * Fallback ABI folder, used only when Build.SUPPORTED_ABIS reports no entries.
     */
    public static final String DEFAULT_LIB_ARCH_NAME = "armeabi-v7a";

    /** Ensures the TelviNex native library path contains all the required native libraries. */
    public static boolean initialize(final Context context) {
        Preconditions.checkNotNull(context, "context");

        // The four candidate directories, listed from most to least preferred; any of them may be
        // null.
        final LibraryPathResolver libraryPathResolver = LibraryPathResolver.createResolver(context);
        final String[] libraryPaths = {
                libraryPathResolver.mDataLibPath,
                libraryPathResolver.mCanonicalLibPath,
                libraryPathResolver.mNativeLibPath,
                libraryPathResolver.mPrivLibPath};
        // Read once so the check pass and the write pass compare against the same string; a
        // missing asset yields "unknown".
        final String versionId = getVersionId(context);

        // Make sure that any pre-existing lib paths has the lib init file with a matching version id. The order of checks needed to be kept in order
        // of which path is preferable. Starting with the data directory path.
        for (final String libraryPath : libraryPaths) {
            // The first already-current path wins, even if a less preferred path would need work.
            if (libraryPath != null && !needsInitialization(versionId, libraryPath)) {
                DLog.logf("No initialization needed for path %s", libraryPath);
                return true;
            }
        }

        // Initialize the lib paths until one of them succeeds, using the same order as the above checks.
        for (final String libraryPath : libraryPaths) {
            // initializePath returns false for a null path, so null candidates just fall through
            // to the next one.
            if (initializePath(context, libraryPath, versionId)) {
                return true;
            }
        }

        // Reached only when every candidate path failed somewhere in its steps.
        return false;
    }

    /**
     * Steps stop at the first failure, and the sentinel is written last, so a directory only
     * claims the version once its libraries were copied; a path that failed part way keeps needing
     * initialization. Example: ABI "arm64-v8a" gives the entry prefix "lib/arm64-v8a" with the
     * platform separator.
     */
    public static boolean initializePath(final Context context,
                                         final String libraryPath,
                                         final String versionId) {
        if (libraryPath == null) {
            return false;
        }
        if (!createNewDirectory(libraryPath)) {
            return false;
        }
        if (!updateLibraries(context, libraryPath, LIB_DIRECTORY_NAME + File.separator + getPreferredAbi())) {
            return false;
        }
        if (!createSentinelFile(libraryPath, versionId)) {
            return false;
        }
        return true;
    }

    /**
     * Returns false only when the sentinel exists, can be read and starts with versionId; a
     * missing file or a read error both mean initialization is needed. Example: sentinel "1.2.3\n"
     * and version "1.2.3" match, so the result is false.
     */
    public static boolean needsInitialization(final String versionId, final String libraryPath) {
        try {
            final File sentinelFile = new File(libraryPath, LIB_SENTINEL_FILE);
            if (sentinelFile.exists()) {
                final String sentinelContent = Files.toString(sentinelFile, UTF_8_CHARSET);
                // The sentinel content only has to start with the expected version, case-insensitively.
                final boolean needsInitialization = !sentinelContent.toLowerCase(Locale.US).startsWith(versionId.toLowerCase(Locale.US));
                if (needsInitialization) {
                    DLog.warnf("Found sentinel file: %s which contains version %s that's different from the expected version %s",
                            sentinelFile.getAbsoluteFile(),
                            sentinelContent,
                            versionId);
                }
                return needsInitialization;
            }
        } catch (IOException e) {
            DLog.errorf("Failed to read the sentinel file: %s", e);
        }
        return true;
    }

    /**
     * Empties the directory but keeps the directory itself (removeCurrent is false); a failed
     * removal is only logged, and the method goes on. Returns false for a null path or when the
     * directory cannot be created.
     */
    public static boolean createNewDirectory(final String directoryPath) {
        if (directoryPath == null) {
            return false;
        }
        final File directory = new File(directoryPath);
        // If the path is a regular file, removeFile deletes it, and mkdirs below then creates the
        // directory in its place.
        if (!removeFile(directory, false)) {
            DLog.warnf("Failed to remove the directory %s", directoryPath);
        }
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                // Failed to create the new directory. Cannot continue, return false.
                DLog.warnf("Failed to create a directory path %s", directoryPath);
                return false;
            }
        }

        return true;
    }

    /**
     * Overwrites any existing sentinel with exactly the versionId bytes, which is the prefix
     * needsInitialization later looks for.
     */
    public static boolean createSentinelFile(final String libraryPath, final String versionId) {
        final File sentinelFile = new File(libraryPath, LIB_SENTINEL_FILE);
        boolean success;
        try {
            Files.write(versionId.getBytes(UTF_8_CHARSET), sentinelFile);
            success = true;
        } catch (IOException e) {
            DLog.errorf("Failed to create the sentinel file with: %s", e);
            success = false;
        }

        return success;
    }

    /**
     * Deletes recursively: children are always removed (removeCurrent true), and the top directory
     * only if removeCurrent is set. The walk continues past failures and returns false if any
     * delete failed; a path that does not exist counts as success.
     */
    public static boolean removeFile(final File fileDirectory, final boolean removeCurrent) {
        if (!fileDirectory.exists()) {
            return true;
        }

        boolean success = true;
        if (!fileDirectory.isFile()) {
            final File[] fileList = fileDirectory.listFiles();
            // listFiles returns null on an I/O error, and then there are no children to visit.
            if (fileList != null) {
                for (File directory : fileList) {
                    if (!removeFile(directory, true)) {
                        success = false;
                    }
                }
            }
            if (removeCurrent && !fileDirectory.delete()) {
                success = false;
            }
        } else {
            // A regular file is deleted whatever removeCurrent says.
            success = fileDirectory.delete();
        }

        return success;
    }

    /**
     * Streams the APK as a zip and writes each non-directory entry under zipEntryPath flat into
     * libraryPath by its base name. Example: "lib/arm64-v8a/libfoo.so" becomes libraryPath +
     * "/libfoo.so". A failed copy of one file marks failure but extraction goes on; a failure to
     * open or read the zip ends it.
     */
    public static boolean updateLibraries(final Context context,
                                          final String libraryPath,
                                          final String zipEntryPath) {
        // sourceDir is the path of the installed APK file, which is read directly as a zip
        // archive.
        final String dataDirectory = context.getApplicationInfo().sourceDir;
        ZipInputStream zipStream = null;
        boolean success = true;
        try {
            zipStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(dataDirectory)));
            ZipEntry entry;
            while ((entry = zipStream.getNextEntry()) != null) {
                final String entryName = entry.getName();
                if (entryName.startsWith(zipEntryPath)) {
                    if (!entry.isDirectory()) {
                        final String frameworkFilePath = libraryPath + File.separator + getFileName(entryName);
                        final File resourceFile = new File(frameworkFilePath);
                        if (!resourceFile.getParentFile().exists()) {
                            // A failed mkdirs is raised as an IOException, so the outer catch ends
                            // the whole extraction.
                            if (!resourceFile.getParentFile().mkdirs()) {
                                // Failed to create the new directory. Cannot continue, return false.
                                throw new IOException(String.format(Locale.US, "Failed creating directory at %s", resourceFile.getParentFile().getAbsolutePath()));
                            }
                        }
                        DLog.logf("Updating file %s", entryName);
                        // Leaving a log so as to know which lib failed during the update operation.
                        BufferedOutputStream outputStream = null;
                        try {
                            outputStream = new BufferedOutputStream(new FileOutputStream(resourceFile));
                            // The zip stream yields only the current entry's bytes, so this copy
                            // stops at the end of that entry.
                            ByteStreams.copy(zipStream, outputStream);
                            outputStream.flush();
                        } catch (IOException ioException) {
                            DLog.warnf("Failed copying library %s with %s", resourceFile, ioException);
                            success = false;
                        } finally {
                            // Passing true logs and swallows any close error, so the loop moves on
                            // to the next entry.
                            Closeables.close(outputStream, true);
                        }
                    }
                }
            }
        } catch (IOException e) {
            DLog.errorf("Failed extracting libraries with %s", e);
            success = false;
        } finally {
            // closeQuietly accepts null, which covers the case where the APK could not be opened.
            Closeables.closeQuietly(zipStream);
        }

        return success;
    }

    public static String getPreferredAbi() {
        final String[] supportedAbis = Build.SUPPORTED_ABIS;
        // The first entry of SUPPORTED_ABIS is the one the device prefers most.
        return supportedAbis.length > 0 ? supportedAbis[0] : DEFAULT_LIB_ARCH_NAME;
    }

    public static String getVersionId(final Context context) {
        InputStreamReader streamReader = null;
        String versionId;
        try {
            streamReader = new InputStreamReader(context.getAssets().open(RELEASE_NUMBER_FILE), UTF_8_CHARSET);
            // The whole asset is taken as-is, without trimming, and the same string is what the
            // sentinel receives.
            versionId = CharStreams.toString(streamReader);
        } catch (IOException e) {
            DLog.errorf("Failed to read the version id from assets: %s", e);
            versionId = "unknown";
        } finally {
            Closeables.closeQuietly(streamReader);
        }

        return versionId;
    }

    public static String getFileName(final String filePath) {
        // Example: "lib/arm64-v8a/libfoo.so" gives "libfoo.so".
        return new File(filePath).getName();
    }
}
