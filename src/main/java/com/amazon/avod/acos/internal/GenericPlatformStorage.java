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
     * Whether the app's data was cleared since the last start (or this is the first start): a
     * marker file in the files folder is missing. The marker is made again at once.
     */
    public final boolean mWasClearDataInvoked;

    public GenericPlatformStorage(final Context context) {
        Preconditions.checkNotNull(context, "context");
        mGeneralFileDir = context.getFilesDir();
        mGlobalFileDir = new File(mGeneralFileDir, "global");
        mInternalDownloadDir = new File(mGeneralFileDir, "downloads");
        final File marker = new File(mGeneralFileDir, ".data_present");
        mWasClearDataInvoked = !marker.exists();
        try {
            marker.createNewFile();
        } catch (final IOException e) {
            DLog.exceptionf(e, "GenericPlatformStorage: could not create the data marker");
        }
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
