/*
 * Prepares on-disk state for a software PlayReady DRM system and records the system-data directory
 * and license-store path it chose. initialize derives both paths under the file system's
 * license-store root. Only when prinit.dat is missing from the system directory does it create
 * that directory, copy every bundled asset under PlayReady into it, and delete any existing
 * keyfile.dat and license store. Any I/O or security failure during that work becomes a
 * PlayReadyException tagged SOFTWARE_PLAYREADY_INITIALIZATION. When prinit.dat already exists,
 * nothing on disk is touched.
 */
package com.amazon.avod.drm.playready;

import android.content.Context;
import android.content.res.AssetManager;

import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.util.DLog;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class SoftwarePlayReadyInitialization {
    public final String mLicenseStorePath;
    public final String mSystemDirectoryPath;

    public SoftwarePlayReadyInitialization(String systemDataDirectoryPath, String licenseStorePath) {
        this.mSystemDirectoryPath = systemDataDirectoryPath;
        this.mLicenseStorePath = licenseStorePath;
    }

    public static void copyFile(String destinationDirectory, String filename, AssetManager resourceManager) throws IOException {
        // Example: filename x.dat is read from the asset PlayReady/x.dat and written to
        // destinationDirectory/x.dat.
        String filePath = destinationDirectory + File.separator + filename;
        String resourceWithPath = "PlayReady" + File.separator + filename;
        InputStream rawResource = null;
        FileOutputStream copiedFile = null;
        try {
            // The output file is opened before the asset, so a missing asset still leaves an empty
            // file at the destination.
            copiedFile = new FileOutputStream(filePath);
            rawResource = resourceManager.open(resourceWithPath);
            ByteStreams.copy(rawResource, copiedFile);
        } finally {
            // The input closes quietly; the output is flushed and then closed with close errors
            // swallowed, while a flush failure still propagates.
            Closeables.closeQuietly(rawResource);
            if (copiedFile != null) {
                try {
                    copiedFile.flush();
                } finally {
                    Closeables.close(copiedFile, true);
                }
            }
        }
    }

    public static SoftwarePlayReadyInitialization initialize(Context context, FileSystem fileSystem) throws PlayReadyException {
        String licenseStoreDir = fileSystem.getLicenseStoreRootDir().getAbsolutePath();
        String systemDirectoryPath = licenseStoreDir + File.separator + "playready" + File.separator + "system";
        String licenseStorePath = licenseStoreDir + File.separator + "playready" + File.separator + "aivdatastore.hds";
        DLog.logf("DRM sub-system initializing with system path: %s", systemDirectoryPath);
        DLog.logf("Initializing license store: %s", licenseStorePath);
        SoftwarePlayReadyInitialization initializationManager = new SoftwarePlayReadyInitialization(systemDirectoryPath, licenseStorePath);
        File drmInitFile = new File(systemDirectoryPath, "prinit.dat");
        // Only the presence of this file is checked; removing it makes the next call redo the copy
        // and the deletions.
        if (!drmInitFile.exists()) {
            try {
                File directoryToCreate = drmInitFile.getParentFile();
                // A false result from mkdirs is an error only when the directory still does not
                // exist, so an existing directory is reused.
                if (directoryToCreate != null && !directoryToCreate.exists() && !directoryToCreate.mkdirs()) {
                    throw new IOException(String.format(Locale.US, "Failed to create directory %s at path %s", directoryToCreate.getName(), directoryToCreate.getAbsolutePath()));
                }
                AssetManager assetManager = context.getAssets();
                String[] filenames = assetManager.list("PlayReady");
                if (filenames != null) {
                    for (String filename : filenames) {
                        copyFile(systemDirectoryPath, filename, assetManager);
                    }
                }
                File keyFile = new File(systemDirectoryPath, "keyfile.dat");
                // An absent file is fine here; only a failed delete of an existing file aborts
                // provisioning.
                if (keyFile.exists() && !keyFile.delete()) {
                    throw new IOException(String.format(Locale.US, "Failed to delete key file at %s", keyFile.getAbsolutePath()));
                }
                File licenseStoreFile = new File(initializationManager.mLicenseStorePath);
                if (licenseStoreFile.exists() && !licenseStoreFile.delete()) {
                    throw new IOException(String.format(Locale.US, "Failed to delete license file at %s", licenseStoreFile.getAbsolutePath()));
                }
            } catch (IOException | SecurityException ioe) {
                PlayReadyException e = new PlayReadyException(ioe.getMessage(), LicenseError.SOFTWARE_PLAYREADY_INITIALIZATION);
                DLog.exceptionf(e, "Failed to provision PlayReady DRM system.");
                throw e;
            }
        }
        return initializationManager;
    }
}
