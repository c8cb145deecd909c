/*
 * Resolves the app's storage folders under Context.getFilesDir() at construction. As a side
 * effect, it records whether the app's data was fresh by probing for a marker file and then
 * writing it.
 */
package com.amazon.avod.acos.internal;

import android.content.Context;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

/**
 * {@link PlatformStorage} in the app's private files folder: general files, files shared by the
 * app's components, and downloads.
 */
public class GenericPlatformStorage implements PlatformStorage {
    public final File mGeneralFileDir;
    public final File mGlobalFileDir;
    public final File mInternalDownloadDir;
    /**
     * True when the app's internal data is new, after a clear or a first install: the marker file
     * written at every start is missing. Data kept outside (shared storage, licenses) may then be
     * orphaned.
     */
    public final boolean mWasClearDataInvoked;

    public GenericPlatformStorage(final Context context) {
        Preconditions.checkNotNull(context, "context");
        mGeneralFileDir = context.getFilesDir();
        final File marker = new File(mGeneralFileDir, ".storage_initialized");
        // Existence is read before createNewFile, so the first construction after a clear sees no
        // marker and sets the flag; later constructions find the file and leave the flag false.
        mWasClearDataInvoked = !marker.exists();
        try {
            marker.createNewFile();
        } catch (final IOException e) {
            // A failed write is only logged, so the next start will again find no marker and
            // report a clear.
            DLog.warnf("GenericPlatformStorage: could not write %s", DLog.maskString(marker.getAbsolutePath()));
        }
        // Only paths are built here; the constructor does not create these folders, and
        // ensureFolderState does that.
        mGlobalFileDir = new File(mGeneralFileDir, "global");
        mInternalDownloadDir = new File(mGeneralFileDir, "downloads");
    }

    /**
     * Creates the folder if it is missing.
     */
    public static void ensureFolderState(final File folder) {
        // isDirectory is tested first because mkdirs returns false for a folder that already
        // exists. A failure is only logged, so callers can't tell it from success.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            DLog.errorf("GenericPlatformStorage: could not create %s", DLog.maskString(folder.getAbsolutePath()));
        }
    }

    @Override
    public File getGeneralFileDir() {
        return mGeneralFileDir;
    }

    @Override
    public File getGlobalFileDir() {
        return mGlobalFileDir;
    }

    @Override
    public File getInternalDownloadDir() {
        return mInternalDownloadDir;
    }
}
