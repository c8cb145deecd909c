/*
 * Performs disk writes and deletes of image files, each under a write lock obtained from the
 * FileLockManager and keyed by the file's absolute path. The lock is released in a finally block
 * whether the storage call succeeds or throws. Storage exceptions are mapped to ContentException
 * error codes.
 */
package com.amazon.avod.content.image;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.fileio.DiskFullIOException;
import com.amazon.avod.fileio.DiskIOException;
import com.amazon.avod.media.framework.storage.DiskStorage;
import com.amazon.avod.media.framework.storage.FileLockManager;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Provides file disk I/O operations
 */
public class ImageFileManager {
    @Nonnull
    public final FileLockManager mLockManager;
    @Nonnull
    public final DiskStorage mDiskStorage;
    public final File mRootDir;

    public ImageFileManager(@Nonnull final FileLockManager lockManager,
                            @Nonnull final DiskStorage diskStorage,
                            @Nonnull final File rootDir) {
        mLockManager = checkNotNull(lockManager, "lockManager");
        mDiskStorage = checkNotNull(diskStorage, "diskStorage");
        mRootDir = checkNotNull(rootDir, "rootDir");
    }

    /**
     * Blocks until the write lock for the file's absolute path is held; the caller owns the
     * returned lock and must unlock it.
     */
    public final Lock acquireWriteLock(final File file) {
        final Lock lock = mLockManager.getWriteLock(file.getAbsolutePath());
        lock.lock();
        return lock;
    }

    /**
     * Save input stream to file
     *
     * @param stream Input stream to save
     * @param file   File to save to
     * @throws ContentException
     */
    public void saveToFile(final InputStream stream, final int contentLength, final File file) throws ContentException {
        // The lock stays null until it has been acquired, so if acquiring fails, the finally block
        // has nothing to unlock.
        Lock lock = null;
        try {
            lock = acquireWriteLock(file);
            mDiskStorage.putInputStream(file.getAbsolutePath(), stream, contentLength);
        } catch (final DiskFullIOException e) {
            throw new ContentException(ContentException.ContentError.DISK_FULL, e.getMessage(), e, null);
        } catch (final DiskIOException e) {
            throw new ContentException(ContentException.ContentError.DISK_ERROR, e.getMessage(), e, null);
        } catch (final IOException e) {
            throw new ContentException(ContentException.ContentError.NETWORK_ERROR, e.getMessage(), e, null);
        } finally {
            if (null != lock) {
                lock.unlock();
            }
        }
    }

    /**
     * Delete file from disk
     *
     * @param file File to delete
     * @throws ContentException
     */
    public void deleteFile(final File file) throws ContentException {
        Lock lock = null;
        try {
            // The lock is copied into the local only after lock() returns, so the finally block
            // never unlocks a lock that was not taken. Only DiskIOException is converted; other
            // exceptions propagate unchanged.
            final Lock writeLock = mLockManager.getWriteLock(file.getAbsolutePath());
            writeLock.lock();
            lock = writeLock;
            mDiskStorage.delete(file.getAbsolutePath(), Optional.absent());
        } catch (final DiskIOException e) {
            throw new ContentException(ContentException.ContentError.DISK_ERROR, e.getMessage(), e, null);
        } finally {
            if (null != lock) {
                lock.unlock();
            }
        }
    }
}
