/*
 * Walks file trees depth first. Deletion removes a folder's children before the folder itself,
 * because a folder that still holds files can't be deleted, and counts each successful delete for
 * an optional listener. The size walk adds up the lengths of the files under a folder.
 */
package com.amazon.avod.fileio;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * File helpers: recursive deletion with progress, and the size of a folder tree.
 */
public final class DiskUtils {
    /**
     * Told the running count of files deleted during a recursive deletion.
     */
    public interface DeletionProgressListener {
        void onProgress(int totalDeletedFileCount);
    }

    private DiskUtils() {
    }

    /**
     * Deletes a file or a folder with everything in it.
     *
     * @return true if the file no longer exists
     */
    public static boolean deleteFile(@Nonnull final File file) {
        return deleteFile(file, Optional.<DeletionProgressListener>absent());
    }

    /**
     * Deletes a file or a folder with everything in it, telling the listener after each file deleted.
     *
     * @return true if the file no longer exists
     */
    public static boolean deleteFile(@Nonnull final File file, @Nonnull final Optional<DeletionProgressListener> listener) {
        Preconditions.checkNotNull(file, "file");
        Preconditions.checkNotNull(listener, "listener");
        // The count returned by the walk isn't used here. Success means only that the root is gone
        // afterwards, so a partial failure returns false.
        deleteRecursive(file, listener, 0);
        return !file.exists();
    }

    /**
     * The running count is passed through the recursion so the listener sees one rising total for
     * the whole tree. For example, a folder holding two files reports 1, 2 and then 3 for the
     * folder.
     */
    private static int deleteRecursive(final File file, final Optional<DeletionProgressListener> listener, int deletedCount) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (final File child : children) {
                deletedCount = deleteRecursive(child, listener, deletedCount);
            }
        }
        // A failed delete is not counted and not reported, and the walk goes on with the rest.
        if (file.delete()) {
            deletedCount++;
            if (listener.isPresent()) {
                listener.get().onProgress(deletedCount);
            }
        }
        return deletedCount;
    }

    /**
     * @return the size in bytes of a file, or of all files under a folder; 0 if it doesn't exist
     */
    public static long getSizeRecursiveInBytes(@Nonnull final File file) {
        Preconditions.checkNotNull(file, "file");
        final File[] children = file.listFiles();
        // listFiles returns null for a plain file or a missing path, so a file gives its length
        // and a missing path gives 0.
        if (children == null) {
            return file.isFile() ? file.length() : 0L;
        }
        long size = 0L;
        for (final File child : children) {
            size += getSizeRecursiveInBytes(child);
        }
        return size;
    }
}
