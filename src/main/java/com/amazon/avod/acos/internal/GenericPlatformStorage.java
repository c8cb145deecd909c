package com.amazon.avod.acos.internal;

import android.content.Context;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;

/**
 * {@link PlatformStorage} in the app's private files folder: general files, files shared by the
 * app's components, and downloads.
 */
public class GenericPlatformStorage implements PlatformStorage {
    public final File mGeneralFileDir;
    public final File mGlobalFileDir;
    public final File mInternalDownloadDir;

    public GenericPlatformStorage(final Context context) {
        Preconditions.checkNotNull(context, "context");
        mGeneralFileDir = context.getFilesDir();
        mGlobalFileDir = new File(mGeneralFileDir, "global");
        mInternalDownloadDir = new File(mGeneralFileDir, "downloads");
    }

    /**
     * Creates the folder if it is missing.
     */
    public static void ensureFolderState(final File folder) {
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
