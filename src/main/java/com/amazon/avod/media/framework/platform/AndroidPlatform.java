package com.amazon.avod.media.framework.platform;

import android.os.StatFs;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.acos.internal.PlatformStorage;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Objects;

/**
 * {@link FileSystem} backed by the shared {@link StorageHelper}.
 */
public class AndroidPlatform implements FileSystem {
    /**
     * Captured once at construction, so every method works against the same process-wide
     * StorageHelper.
     */
    public final StorageHelper mStorageHelper;

    public AndroidPlatform() {
        // All AndroidPlatform instances share this single StorageHelper held by its holder class.
        this.mStorageHelper = StorageHelper.Holder.sInstance;
    }

    /**
     * @return A directory for storing general files that can be written to.
     */
    @Override
    public File getFilesDir() {
        return mStorageHelper.getGeneralFileDir();
    }

    @Override
    public File getGlobalSharedFileDir() {
        return mStorageHelper.getGlobalSharedDir();
    }

    @Override
    public File getLicenseStoreRootDir() {
        // The license store sits in the general files dir, so moving that dir moves license
        // storage with it.
        return getFilesDir();
    }

    /**
     * @return The amount of space on the file system of the current files dir, in bytes.
     */
    @Override
    public long getRemainingDiskSpaceInBytes() {
        // Passing null makes the overload measure the general files dir.
        return getRemainingDiskSpaceInBytes(null);
    }

    /**
     * Requests at least {@code minSpaceAvailableBytes} bytes available on the file system that
     * {@code parentDir} references.
     *
     * @param minSpaceAvailableBytes The minimum amount of space requested.
     * @param parentDir A parent directory of the path where the file is going to be saved.
     * @return always false; no storage is reserved.
     */
    @Override
    public boolean requestStorage(final long minSpaceAvailableBytes, final File parentDir) {
        Preconditions2.checkNonNegative(minSpaceAvailableBytes, "Cannot request a negative amount of storage");
        Preconditions.checkNotNull(parentDir, "location");

        final StorageHelper storageHelper;
        storageHelper = mStorageHelper;
        // Requires the shared StorageHelper to have finished initializing before any location
        // lookup.
        storageHelper.mInitializationLatch.checkInitialized();
        Preconditions2.checkNonNegative(minSpaceAvailableBytes, "Cannot request a negative amount of storage");
        Preconditions.checkNotNull(parentDir, "location");

        // PlatformStorage is only required to be non-null when the directory maps to a known
        // storage location.
        final Optional<StorageHelper.StorageLocation> optionalStorageLocation = storageHelper.inferStorageLocationForFile(parentDir);
        if (optionalStorageLocation.isPresent()) {
            final PlatformStorage platformStorage = storageHelper.mPlatformStorage;
            final StorageHelper.StorageLocation storageLocation = optionalStorageLocation.get();
            Objects.requireNonNull(platformStorage);
        }

        // The result is false whether or not a storage location was found.
        return false;
    }

    /**
     * Returns the space, in bytes, remaining on the file system referenced by the path in
     * {@code contextFile}. If the path provided is null, will default to the general file directory.
     */
    @Override
    public long getRemainingDiskSpaceInBytes(final File contextFile) {
        File fileSystem = contextFile;
        if (fileSystem == null) {
            fileSystem = getFilesDir();
        }

        long remainingSpace;
        mStorageHelper.mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(fileSystem, "file");
        final String path = fileSystem.getAbsolutePath();
        try {
            // StatFs throws IllegalArgumentException when the path cannot be stat'ed, which the
            // catch below turns into 0.
            final StatFs statFs = new StatFs(path);
            long blockSize = statFs.getBlockSize();
            long availableBlocks = statFs.getAvailableBlocks();
            // The operands are longs, so the product does not overflow int. For example, 4096-byte
            // blocks × 1,000,000 blocks gives 4,096,000,000 bytes.
            remainingSpace = availableBlocks * blockSize;
        } catch (final IllegalArgumentException e) {
            // The storage medium is no longer available.
            DLog.warnf("StorageHelper: Someone has removed/unmounted the storage medium: %s", DLog.maskString(fileSystem.getAbsolutePath()));
            // An unmounted or removed medium reports no free space instead of throwing.
            remainingSpace = 0;
        }

        return remainingSpace;
    }
}
