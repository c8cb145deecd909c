/*
 * Works out, from the app's package information, the directories that may hold its native
 * libraries and keeps them in a LibraryPathResolver in a fixed order: dataDir/lib, that path's
 * canonical form, the package's nativeLibraryDir, then dataDir/priv-lib. Each path is added only
 * when known and not already listed. The class also carries initialization state, a list of ready
 * paths and a flag, which starts empty and false here and is filled in by the loader's task. It
 * also has a recursive remover used to empty a directory before extracting into it.
 */
package com.amazon.avod.media.framework.libraries;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves the paths where the playback native libraries exist.
 */
@Deprecated
public class PlaybackNativeLibrariesCopier {
    /**
     * "UTF8" is an accepted alias of the standard UTF-8 charset; the release and sentinel text is
     * read and written with it.
     */
    public static final Charset UTF_8_CHARSET = Charset.forName("UTF8");

    public final LibraryPathResolver mLibraryPathResolver;
    /**
     * Paths found ready for direct loading; this stays empty until initialization adds to it.
     */
    public final List<String> mInitializedLibraryPaths;
    public final Context mContext;
    /**
     * Set to true once initialization has run, even when no path could be readied.
     */
    public boolean mIsInitialized;

    /**
     * Creates a new native libraries copier.
     */
    public PlaybackNativeLibrariesCopier(final Context context) {
        mInitializedLibraryPaths = new ArrayList<>();
        mIsInitialized = false;
        mContext = Preconditions.checkNotNull(context, "context");

        // Find the package path/canonical native path/library path
        String packageNativeLibrariesPath = null;
        String packageCanonicalNativeLibrariesPath = null;
        String packageInternalLibrariesPath = null;
        String packagePrivateLibrariesPath = null;
        try {
            final PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(
                mContext.getPackageName(), 0);
            packageNativeLibrariesPath = packageInfo.applicationInfo.nativeLibraryDir;
            packageInternalLibrariesPath = packageInfo.applicationInfo.dataDir + File.separator + "lib";
            packagePrivateLibrariesPath = packageInfo.applicationInfo.dataDir + File.separator + "priv-lib";
            // This runs after the other three paths are set, so an IOException here loses only the
            // canonical path. A NameNotFoundException leaves all four paths null and the ordered
            // list empty.
            packageCanonicalNativeLibrariesPath = new File(packageInternalLibrariesPath).getCanonicalPath();
        } catch (final PackageManager.NameNotFoundException nameNotFoundException) {
            DLog.warnf("LibraryPathResolver: Failed to get the package native library path: %s",
                    nameNotFoundException);
        } catch (final IOException ioException) {
            DLog.warnf("LibraryPathResolver: Failed to get the canonical path to native library: %s",
                   ioException);
        }

        final List<String> orderedLibraryPaths = new ArrayList<>();
        if (packageInternalLibrariesPath != null) {
            orderedLibraryPaths.add(packageInternalLibrariesPath);
        }
        // The contains checks drop duplicates; for example, when the canonical form of dataDir/lib
        // equals it, the path is listed once.
        if ((packageCanonicalNativeLibrariesPath != null) &&
            !orderedLibraryPaths.contains(packageCanonicalNativeLibrariesPath)) {
            orderedLibraryPaths.add(packageCanonicalNativeLibrariesPath);
        }
        if ((packageNativeLibrariesPath != null) &&
            !orderedLibraryPaths.contains(packageNativeLibrariesPath)) {
            orderedLibraryPaths.add(packageNativeLibrariesPath);
        }
        if ((packagePrivateLibrariesPath != null) &&
            !orderedLibraryPaths.contains(packagePrivateLibrariesPath)) {
            orderedLibraryPaths.add(packagePrivateLibrariesPath);
        }

        if (orderedLibraryPaths.isEmpty()) {
            DLog.warnf("LibraryPathResolver: OrderedLibraryPaths empty, failed to resolve any path");
        }

        // The nativeLibraryDir value is the resolver's first argument, which fills its
        // mNativeLibPath.
        mLibraryPathResolver = new LibraryPathResolver(packageNativeLibrariesPath,
                packageInternalLibrariesPath, packageCanonicalNativeLibrariesPath,
                packagePrivateLibrariesPath, orderedLibraryPaths);
    }

    /**
     * Removes the given files/directories from the given files list on phone storage.
     *
     * @param file File/directory to be removed.
     * @param deleteDirectory Whether or not to delete a directory.
     * @return Whether or not the file was deleted successfully.
     */
    public final boolean removeFile(final File file, final boolean deleteDirectory) {
        boolean deleteSuccessful = true;
        // A missing file counts as removed, so true is returned without touching anything.
        if (!file.exists()) { return deleteSuccessful; }

        // Anything that is not a regular file is treated as a directory. listFiles() returns null
        // on an I/O error, and then only the directory delete below is tried.
        if (!file.isFile()) {
            final File[] subFiles = file.listFiles();
            if (subFiles != null) {
                for (final File subFile : subFiles) {
                    // If any of the sub files fails to be removed, that's a failure
                    if (!removeFile(subFile, true)) {
                        deleteSuccessful = false;
                    }
                }
            }
            // With deleteDirectory false the directory itself is kept and only its contents go.
            // Children are always removed whole, since the recursive call passes true.
            if (deleteDirectory && !file.delete()) {
                return false;
            }
        } else if (!file.delete()) {
            return false;
        }

        // Even when the directory's own delete succeeded, the result is false if any child could
        // not be deleted.
        return deleteSuccessful;
    }
}
