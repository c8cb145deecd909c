package com.amazon.avod.media.download.plugin.action;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.download.plugin.DownloadData;
import com.amazon.avod.media.downloadservice.BasicDownloadRequest;
import com.amazon.avod.media.downloadservice.BlockingDownloadAdapter;
import com.amazon.avod.media.downloadservice.DownloadRequestPriority;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.downloadservice.SaveCallback;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.GenericMediaException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.storage.DiskStorage;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Plugin action which downloads a file from a URL and stores it on disk.
 */
public abstract class ContentPluginActionGetFileFromURL extends ContentFetcherPluginActionBase {

    /**
     * Each instance owns its own storage and adapter; the adapter is both the listener on every
     * request built here and the object that blocks waiting for it.
     */
    @Nonnull
    public final DiskStorage mDiskStorage;

    @Nonnull
    public final BlockingDownloadAdapter mBlockingDownloadAdapter;

    /**
     * Creates a ContentPluginActionGetFileFromURL.
     *
     * @param downloadService the download service to use for downloading files
     */
    public ContentPluginActionGetFileFromURL(@Nonnull final DownloadService downloadService) {
        this.mBlockingDownloadAdapter = new BlockingDownloadAdapter(downloadService);
        this.mDiskStorage = new DiskStorage();
    }

    /**
     * Downloads content from the URL to a DownloadData object.
     * This is a blocking function and returns as soon as the retrieval is
     * complete. This should only be used in a background thread.
     *
     * @param localPath Download path for the file
     * @param fileUrl URL of the file to download
     * @param urlExpiration Expiration of the given file URL
     * @param apprxSizeBytes Approximate size of the file in bytes. This helps prioritize download.
     * @param requestDisableCompression whether compression should be disabled for the request
     * @param priorityTier PriorityTier enum, which defines the priority of download request.
     * @return the requested data
     */
    public DownloadData<File> downloadFileDataFromURL(@Nonnull final File localPath,
            @Nonnull final String fileUrl, @Nonnull final TimeSpan urlExpiration,
            final int apprxSizeBytes, final boolean requestDisableCompression,
            @Nonnull final PriorityTier priorityTier) {

        // Checked before the callback is built, so a null path fails here rather than later inside
        // save.
        Preconditions.checkNotNull(localPath, "localPath");

        final PluginFileSaveCallback pluginFileSaveCallback = new PluginFileSaveCallback(localPath);
        Objects.requireNonNull(fileUrl);
        Objects.requireNonNull(urlExpiration);
        // A zero or negative size throws IllegalStateException.
        Preconditions.checkState(apprxSizeBytes > 0);
        // The URL expiration becomes the request timeout in nanoseconds, time until needed is 0,
        // and true writes the response through the HTTP response cache.
        final BasicDownloadRequest request =
                new BasicDownloadRequest(
                        fileUrl,
                        pluginFileSaveCallback,
                        mBlockingDownloadAdapter,
                        urlExpiration.mTimeNanoSeconds,
                        new DownloadRequestPriority(priorityTier, apprxSizeBytes, 0),
                        requestDisableCompression,
                        true
                );

        // False lets submission return without waiting to be enqueued; this method still blocks on
        // the result below.
        final boolean shouldEnsureRequestBlocksEnqueuingUntilSubmitted = false;

        // Submits and blocks until the download is completed
        final BlockingDownloadAdapter.BlockingDownloadResult result =
                mBlockingDownloadAdapter.submitRequestAndBlock(
                        request, shouldEnsureRequestBlocksEnqueuingUntilSubmitted);

        // Only SUCCESS counts; FAILURE and CANCELLED both produce a null file.
        final boolean isDownloadSuccess =
                result.mType == BlockingDownloadAdapter.BlockingDownloadResult.ResultType.SUCCESS;
        // mPluginContext must be set before this method runs, because both log lines dereference
        // it.
        if (isDownloadSuccess) {
            DLog.logf("Completed the download of %s for %s", mPluginContext.mVideoSpec.mTitleId, this);
        } else {
            DLog.errorf("Failed to download %s for %s due to %s", mPluginContext.mVideoSpec.mTitleId, this, result.getException());
        }

        // Download time is -1 when no statistics are available
        final DownloadStatistics statistics = result.mStatistics;
        // The conversion truncates: 2,500,400,000 ns becomes 2500 ms.
        final long downloadTimeInMillis = statistics != null
                ? TimeUnit.MILLISECONDS.convert(statistics.mTotalTimeInNanoseconds, TimeUnit.NANOSECONDS)
                : -1L;
        // Callers tell failure by the null file; the time can still be positive after a failed
        // download.
        return
                new DownloadData<>(
                        isDownloadSuccess ? localPath : null,
                        downloadTimeInMillis);
    }

    /**
     * Inner class so that save can reach the enclosing instance's mDiskStorage.
     */
    public class PluginFileSaveCallback implements SaveCallback {
        @Nonnull
        public final File mSavePath;

        public PluginFileSaveCallback(@Nonnull final File savePath) {
            this.mSavePath = savePath;
        }

        @Override
        public void save(
                final InputStream inputStream,
                final int contentLength) throws MediaException {
            // A null stream throws before anything is written to disk.
            Objects.requireNonNull(inputStream);
            try {
                mDiskStorage.putInputStream(
                        mSavePath.getAbsolutePath(), inputStream, contentLength);
            } catch (final IOException exception) {
                // IOExceptions are turned into MediaException with DISK_IO_ERROR, the only checked
                // type save declares.
                throw GenericMediaException.wrapIfNeeded(exception, StandardErrorCode.DISK_IO_ERROR);
            }
        }
    }

}
