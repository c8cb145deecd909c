/*
 * Downloads remote resources into files under a directory inside the app's files directory, and
 * records which of them are available locally. load submits a request to the DownloadService and
 * records it in mPendingItems. On success, UriProxyDownloadListener moves the item into
 * mDownloadedItems, keyed by local file URI, with its byte count. Cancellation and failure only
 * clear the pending entry. lookup and contains map an EnhancedURI to its local file through
 * translateToLocalUri and check the downloaded set. cleanup empties that set, then ClearTask
 * cancels pending requests and deletes the directory. mSetsLock guards both collections across
 * caller threads, download callbacks and executor tasks.
 */
package com.amazon.avod.media.framework.uriproxy;

import com.amazon.avod.media.downloadservice.BasicDownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadListenerSet;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadRequestPriority;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.downloadservice.SaveCallback;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.GenericMediaException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.storage.DiskStorage;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * UriProxy that handles the network fetching of uri resources.
 *
 */
public class UriProxy {

    public final DownloadService mDownloadService;
    public final FileSystem mFileSystem;
    public final ExecutorService mExecutorService;
    public final DiskStorage mStorage;
    public final String mCacheDirectory;
    /**
     * Holds requests in flight, keyed by the EnhancedURI given to load. The listener removes an
     * entry on success, cancel or failure.
     */
    public final HashMap<EnhancedURI, DownloadRequest> mPendingItems;
    /**
     * Maps local file URIs to their sizes in bytes. Entries are added only after a successful
     * download.
     */
    public final UriCacheMap mDownloadedItems;
    /**
     * Guards mPendingItems and the compound check-then-act steps on mDownloadedItems, including
     * the subclass tasks.
     */
    public final Object mSetsLock;
    /**
     * Passed unchanged into every BasicDownloadRequest that load builds.
     */
    public final long mDownloadTimeoutInNanos;

    /**
     * @param fileSystem {@link FileSystem}
     * @param downloadService {@link DownloadService}
     * @param executorService {@link ExecutorService}
     * @param cacheDirectory {@link String}
     * @param storage {@link DiskStorage}
     * @param downloadTimeoutInNanos Timeout in nanoseconds for the download
     * @param priorityTier {@link PriorityTier}
     */
    public UriProxy(final DownloadService downloadService,
            final FileSystem fileSystem,
            final ExecutorService executorService,
            final String cacheDirectory,
            final DiskStorage storage,
            final long downloadTimeoutInNanos,
            final PriorityTier priorityTier) {
        // cacheDirectory is checked up front because it is appended to the files-dir path at the
        // end of the constructor.
        Preconditions.checkNotNull(cacheDirectory);

        mDownloadService = Preconditions.checkNotNull(downloadService);
        mFileSystem = Preconditions.checkNotNull(fileSystem);
        mExecutorService = Preconditions.checkNotNull(executorService);
        mStorage = Preconditions.checkNotNull(storage);
        mDownloadTimeoutInNanos = downloadTimeoutInNanos;
        // The tier is only checked for null and is never stored. Each load call supplies its own
        // tier.
        Preconditions.checkNotNull(priorityTier);

        mSetsLock = new Object();
        mDownloadedItems = new UriCacheMap();

        mPendingItems = new HashMap<EnhancedURI, DownloadRequest>();

        // put this in the private dir
        mCacheDirectory = fileSystem.getFilesDir().getAbsolutePath()
                          + File.separator
                          + cacheDirectory;
    }

    /**
     * Clear out all the cached items and deletes the cached file asynchronously.
     */
    public void cleanup() {
        // The set is emptied synchronously, so lookup and contains miss at once, even though the
        // files are deleted later on the executor.
        synchronized (mSetsLock) {
            mDownloadedItems.clear();
        }
        mExecutorService.execute(new ClearTask());
    }

    /**
     * Asynchronously attempts to download the uri resource.  Once the file has been downloaded,
     * the remote uri resource moves from the pending items to the downloaded cache.
     */
    public void load(@Nonnull final EnhancedURI remoteUri, final long requestTime, final int imageNumber,
        final boolean primePreroll, final PriorityTier priorityTier,
        @Nonnull final DownloadListener _downloadListener) {
        Preconditions.checkNotNull(remoteUri);
        synchronized (mSetsLock) {
            // The local URI depends only on the identifier and the path extension, so two
            // EnhancedURIs with the same identifier and extension share one file.
            final URI localUri = translateToLocalUri(remoteUri);

            // if either not currently loading or available
            if (!mPendingItems.containsKey(remoteUri) && !mDownloadedItems.contains(localUri)) {
                // This is reached only when the item is neither pending nor downloaded, so
                // repeated loads submit no duplicate request. The caller's listener is not
                // registered in that case and gets no callbacks.
                final DownloadRequestPriority downloadRequestPriority = new DownloadRequestPriority(
                        priorityTier, imageNumber, requestTime);
                final DownloadListenerSet downloadListener = new DownloadListenerSet();
                // The internal listener is added first. It moves the entry from pending to
                // downloaded before the caller's listener is told.
                downloadListener.addListener(new UriProxyDownloadListener(remoteUri));
                downloadListener.addListener(_downloadListener);
                final BasicDownloadRequest uriProxyDownloadRequest = new BasicDownloadRequest(
                        remoteUri.mURI.toString(),
                        new UriProxySaveCallback(localUri.getPath()),
                        downloadListener,
                        mDownloadTimeoutInNanos,
                        downloadRequestPriority,
                        true,
                        false);

                // place in download queue
                mPendingItems.put(remoteUri, uriProxyDownloadRequest);
                // The pending entry is stored before submission, and both happen under mSetsLock.
                // A listener callback on another thread therefore cannot run its removal before
                // the entry exists.
                mDownloadService.submitDownloadRequest(uriProxyDownloadRequest, false);

                // primePreroll affects only this log line.
                DLog.logf(
                        "Submitted download request for URL: %s, prime preroll: %s, priority: %s",
                        uriProxyDownloadRequest.getUrl(),
                        primePreroll,
                        priorityTier);

            }
        }
    }

    /**
     * Cancels a particular download request as uniquely identified by the specified remote URI.
     * This method will gracefully exit out early if there is no such request currently in the
     * queue or in progress.
     *
     * @param remoteUri Unique identifier for the request.
     */
    public void cancel(@Nonnull final EnhancedURI remoteUri) {
        final DownloadRequest request;
        synchronized (mSetsLock) {
            request = mPendingItems.get(remoteUri);
        }
        if (request != null) {
            // The request is read under the lock but cancelled outside it. When nothing is
            // pending, nothing happens.
            mDownloadService.cancelDownloadRequest(request);
        }
    }

    /**
     * Looks up the local URI of the downloaded content, if contains the remote URI key.  Otherwise,
     * it will return null.
     *
     * @param enhancedRemoteUri {@link EnhancedURI}
     * @return the local {@link URI}, or null if the content has not been downloaded.
     */
    @Nullable
    public URI lookup(@Nonnull final EnhancedURI enhancedRemoteUri) {
        Preconditions.checkNotNull(enhancedRemoteUri);
        URI lookupUri = null;
        synchronized(mSetsLock) {
            final URI remoteUri = translateToLocalUri(enhancedRemoteUri);
            // A URI is returned only after a completed download. Items still pending yield null.
            if (mDownloadedItems.contains(remoteUri)) {
                lookupUri = remoteUri;
            }
        }
        return lookupUri;
    }

    public boolean contains(@Nullable final EnhancedURI enhancedRemoteUri) {
        boolean contains = false;
        synchronized (mSetsLock) {
            // A null argument returns false instead of failing, unlike lookup and
            // translateToLocalUri.
            if (enhancedRemoteUri == null) {
                return contains;
            }
            contains = mDownloadedItems.contains(translateToLocalUri(enhancedRemoteUri));
        }

        return contains;
    }

    @Nonnull
    public URI translateToLocalUri(@Nonnull final EnhancedURI remoteUri) {
        Preconditions.checkNotNull(remoteUri);
        String extension = "";
        final String URIString = remoteUri.mURI.getPath();

        // formulate local extension
        final int dotIndex = URIString.lastIndexOf(".");
        // The extension is exactly four characters from the last dot, taken only when that many
        // remain. For example, "/ad.mp4" gives ".mp4", "/img.jpeg" gives ".jpe" and "/x.js" gives
        // "". With identifier "42" and path "/ad.mp4", the file is cacheDir/cached42.mp4.
        if (dotIndex >= 0 && URIString.length() >= dotIndex + 4) {
            extension = URIString.substring(dotIndex, dotIndex + 4);
        }

        // local file is named after the identifier of the remote uri
        return new File(mCacheDirectory + File.separator + "cached"
                        + remoteUri.mIdentifier + extension).toURI();
    }


    /**
     * Cancels every pending request, then deletes the entire cache directory.
     */
    public class ClearTask implements Runnable {
        @Override
        public void run() {
            synchronized (mSetsLock) {
                // The loop runs over a copy of the values, so mPendingItems can change during
                // cancellation, for example through removePendingUri on this thread, without
                // breaking the iteration.
                for (DownloadRequest entry : ImmutableList.copyOf(mPendingItems.values())) {
                    mDownloadService.cancelDownloadRequest(entry);
                }
            }

            try {
                // The delete runs outside the lock. A failure is only logged, and any files left
                // behind are no longer tracked.
                mStorage.delete(mCacheDirectory, Optional.absent());
            } catch (final IOException ex) {
                // unhandle error
                DLog.warnf("Failed to clean session cache folder: %s", mCacheDirectory);
            }
        }
    }

    public class UriProxySaveCallback implements SaveCallback {
        public final String mSavePath;

        public UriProxySaveCallback(@Nonnull final String savePath) {
            mSavePath = savePath;
        }

        @Override
        public void save(@Nonnull final InputStream inputStream, final int contentLength)
                throws MediaException {
            try {
                // The response stream is written to the local path that translateToLocalUri
                // computed in load.
                mStorage.putInputStream(mSavePath, inputStream, contentLength);
            } catch(final IOException ex) {
                // A storage IOException is rethrown as a MediaException with DISK_IO_ERROR.
                throw GenericMediaException.wrapIfNeeded(ex, StandardErrorCode.DISK_IO_ERROR);
            }
        }
    }

    public class UriProxyDownloadListener implements DownloadListener {

        public final EnhancedURI mRemoteUri;

        public UriProxyDownloadListener(@Nonnull final EnhancedURI remoteUri) {
            mRemoteUri = remoteUri;
        }

        @Override
        public void onSuccess(@Nonnull final DownloadRequest downloadRequest,
                              @Nonnull final DownloadStatistics downloadStatistics) {
            // Leaving pending and entering the downloaded set happen under one lock, so a
            // concurrent load never sees the item in neither collection and submits it again.
            synchronized (mSetsLock) {
                mPendingItems.remove(mRemoteUri);
                // The recorded size is the number of bytes the download processed.
                // PersistentUriProxy trims against the total of these sizes.
                mDownloadedItems.add(translateToLocalUri(mRemoteUri),
                                     downloadStatistics.mBytesProcessed);
            }
            DLog.logf("Completed download from: %s", downloadRequest.getUrl());
        }

        @Override
        public void onCancel(@Nonnull final DownloadRequest downloadRequest) {
            // Cancellation records nothing as downloaded, so a later load can submit the same item
            // again.
            removePendingUri();
            DLog.logf("Canceled download from: %s", downloadRequest.getUrl());
        }

        @Override
        public void onFailure(@Nonnull final DownloadRequest downloadRequest,
                              final Exception ex,
                              @Nonnull final DownloadStatistics downloadStatistics) {
            // A failure, like a cancellation, only clears the pending entry. The exception is not
            // logged, only the URL.
            removePendingUri();
            DLog.logf("Failed to download from: %s", downloadRequest.getUrl());
        }

        @Override
        public void onDownloadProgress(@Nonnull final DownloadRequest downloadRequest,
                                       @Nonnull final DownloadStatistics downloadStatistics,
                                       final long totalBytesDownloadedFromLastSignal) {
            // progress is not tracked
        }

        /**
         * Shared by onCancel and onFailure. It takes mSetsLock because mPendingItems is a plain
         * HashMap.
         */
        public final void removePendingUri() {
            synchronized (mSetsLock) {
                mPendingItems.remove(mRemoteUri);
            }
        }
    }
}
