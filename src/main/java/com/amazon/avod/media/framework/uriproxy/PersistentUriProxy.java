/*
 * Adds a size limit and least-recently-used ordering to the UriProxy download cache, whose files
 * stay on disk. lookup moves a hit to the newest end of the cache map and updates the file's
 * modification time on the executor. cleanup does not clear the cache; it queues a TrimTask when
 * the tracked total is over the limit, and TrimTask deletes entries from the oldest end. SyncTask
 * rebuilds the map from the files in the cache directory, sorted by modification time, so the
 * map's order matches what earlier lookups recorded. All tasks change the shared mDownloadedItems
 * under mSetsLock.
 */
package com.amazon.avod.media.framework.uriproxy;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.storage.DiskStorage;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.primitives.Longs;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of UriProxy that persists on disk.
 *
 */
public class PersistentUriProxy extends UriProxy {
    /**
     * Sorts files in ascending modification time, so a file stamped 1000 ms sorts before one
     * stamped 2000 ms and becomes the first candidate for trimming.
     */
    public static final Comparator<File> COMPARE_BY_LAST_MODIFIED_TIME = new Comparator<File>() {
        @Override
        public int compare(File file1, File file2) {
            return Longs.compare(file1.lastModified(), file2.lastModified());
        }
    };
    /**
     * cleanup trims only when the total is strictly above this value. TrimTask proceeds unless the
     * total is strictly below it.
     */
    public final long mMaxSizeBytes;

    public PersistentUriProxy(final DownloadService downloadService, final FileSystem fileSystem,
                       final ExecutorService executorService, final String cacheDirectory,
                       final long downloadTimeout, final long maxSizeBytes, final PriorityTier priority) {
        // The storage is always a new DiskStorage. downloadTimeout is passed through unchanged as
        // the superclass's nanosecond timeout.
        super(downloadService, fileSystem, executorService, cacheDirectory, new DiskStorage(),
              downloadTimeout, priority);
        mMaxSizeBytes = maxSizeBytes;
    }

    @Override
    @Nullable
    public URI lookup(@Nonnull final EnhancedURI enhancedRemoteUri) {
        // Cache entries are keyed by the local file URI, so the remote URI is translated before
        // the map is checked.
        final URI remoteUri = translateToLocalUri(enhancedRemoteUri);
        final boolean contains;
        // re-insert the entry so that it becomes the most recently used one
        synchronized (mDownloadedItems.mLock) {
            // Removing and re-putting the entry moves it to the end of the LinkedHashMap's
            // insertion order without changing the byte total. For example, with order A,B,C, a
            // lookup of A gives B,C,A, and trimTo then drops B first.
            final Long fileSize = mDownloadedItems.mCacheMap.remove(remoteUri);
            if (fileSize != null) {
                mDownloadedItems.mCacheMap.put(remoteUri, fileSize);
                contains = true;
            } else {
                contains = false;
            }
        }
        final URI returnUri;
        if (contains) {
            // The file timestamp is updated later on the executor, so that a future SyncTask sort
            // keeps this entry among the newest. lookup returns before the update runs.
            mExecutorService.execute(new SetLastModifiedTimeTask(remoteUri.getPath()));
            returnUri = remoteUri;
        } else {
            returnUri = null;
        }

        return returnUri;
    }

    @Override
    public void cleanup() {
        // The unsynchronized read of the total only decides whether to queue the trim. TrimTask
        // checks the total again when it runs.
        if (mDownloadedItems.mTotalSizeInBytes > mMaxSizeBytes) {
            mExecutorService.execute(new TrimTask());
        }
    }

    /**
     * Resilient cache trimming task will eventually stabilize at/below the maximum capacity by
     * deleting the oldest files.
     *
     */
    public class TrimTask implements Runnable {
        @Override
        public void run() {
            if (mDownloadedItems.mTotalSizeInBytes < mMaxSizeBytes) {
                return; // no need to trim
            }
            synchronized (mSetsLock) {
                // trimTo removes entries from the oldest end until the total is at or below the
                // limit. For example, with a limit of 100 and entries of 60, 50 and 30 bytes (140
                // in all), only the 60-byte entry is removed, leaving 80.
                List<URI> trimmedItemList = mDownloadedItems.trimTo(mMaxSizeBytes);
                // Files are deleted in reverse order of removal. A failed delete is only logged
                // and the loop continues. The file then stays on disk but is missing from the map,
                // so a later SyncTask sees an unknown file and rebuilds the map.
                for (int i = trimmedItemList.size() - 1; i >= 0; i--) {
                    try {
                        DLog.logf("Persistent ad cache trimmed: %s", trimmedItemList.get(i));
                        mStorage.delete(trimmedItemList.get(i).getPath(), Optional.absent());
                    } catch (IOException ex) {
                        DLog.warnf("Failed to delete cached file: %s", trimmedItemList.get(i));
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the cache map from the files found in the cache directory.
     *
     */
    public class SyncTask implements Runnable {
        @Override
        public void run() {
            // If the cache directory is missing, no files back the map, so it is simply cleared.
            if (mStorage.contains(mCacheDirectory)) {
                List<File> cachedFileList = mStorage.getChildrenOf(mCacheDirectory);

                /*
                 * Sort the files in the cache map by modification time, this way, the oldest entry
                 * will be the first to be considered when we start trimming the cache.
                 */
                boolean needToRebuildCacheMap = false;

                List<URI> newCachedUriList = new ArrayList<URI>();
                synchronized (mSetsLock) {
                    for (File f : cachedFileList) {
                        final URI uri = f.toURI();
                        newCachedUriList.add(uri);
                        // Any file on disk that the map does not know about forces a full rebuild,
                        // rather than patching in the single entry.
                        if (!mDownloadedItems.contains(uri)) {
                            needToRebuildCacheMap = true;
                        }
                    }

                    if (needToRebuildCacheMap) {
                        // Entries are re-added oldest first, so their insertion order matches
                        // modification time. Sizes come from the actual file lengths on disk.
                        Collections.sort(cachedFileList, COMPARE_BY_LAST_MODIFIED_TIME);
                        mDownloadedItems.clear();
                        for (File f : cachedFileList) {
                            mDownloadedItems.add(f.toURI(), f.length());
                        }
                    } else if (mDownloadedItems.mCacheMap.size() > newCachedUriList.size()){
                        mDownloadedItems.trimIfNotIn(newCachedUriList);
                    }
                }
            } else {
                synchronized (mSetsLock) {
                    mDownloadedItems.clear();
                }
            }
        }
    }

    /**
     * Stamps a cached file with the current time so that it sorts as recently used. A file that no
     * longer exists is skipped silently.
     */
    public class SetLastModifiedTimeTask implements Runnable {
        public final String mFilePath;

        public SetLastModifiedTimeTask(@Nonnull final String filePath) {
            mFilePath = filePath;
        }

        @Override
        public void run() {
            File cachedFile = new File(mFilePath);
            // The && short-circuits, so setLastModified is called only for an existing file, and
            // only its failure is logged.
            if (cachedFile.exists() &&
                    !cachedFile.setLastModified(TimeSpan.now().getTotalMilliseconds())) {
                DLog.errorf("Could not set last modification time to file %s", cachedFile);
            }
        }
    }
}
