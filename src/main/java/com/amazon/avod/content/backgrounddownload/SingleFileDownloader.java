/*
 * Downloads one media file in the background by splitting the bytes not yet marked as downloaded
 * into HTTP range requests and feeding them to a download service, a bounded number at a time.
 * start builds a pending queue from the gaps in the media-file status, and submitDownloadRequest
 * moves requests from that queue into the in-flight map until the concurrency limit is reached.
 * Download-pool callbacks do the rest: onDownloadProgress checkpoints partial ranges, onSuccess
 * records a whole range and pulls the next pending request, and onFailure either posts a fatal
 * error or resubmits the same range. stop cancels in-flight work, and the mStarted flag guarded by
 * mSubmitRequestMutex keeps later callbacks from submitting anything.
 */
package com.amazon.avod.content.backgrounddownload;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.downloading.progressive.SerializableStreamStatus;
import com.amazon.avod.content.event.ContentEventDownloadUpdate;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.FatalContentEventError;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.downloading.SmoothStreamingDownloadExceptionUtils;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.singlefile.ByteRange;
import com.amazon.avod.content.smoothstream.storage.singlefile.ByteRangeUtils;
import com.amazon.avod.content.smoothstream.storage.singlefile.DownloadContentStatus;
import com.amazon.avod.content.smoothstream.storage.singlefile.MediaFile;
import com.amazon.avod.content.smoothstream.storage.singlefile.MediaFileStatus;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.DownloadType;
import com.amazon.avod.media.downloadservice.BasicDownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadRequestPriority;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableBiMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

/**
 * Class to download a single file using range request.
 */
public class SingleFileDownloader implements DownloadTask, DownloadListener {

    public final DownloadService mDownloadService;

    public final MediaFile mMediaFile;

    /**
     * Used to resolve each request's absolute URL against the selector's current base URL, to pick
     * audio or video for progress events, and to supply the stream and chunk index written into
     * the stat file.
     */
    public final SmoothStreamingURI mLastUri;

    public final ContentSessionContext mContext;

    public final PlayableContent mPlayableContent;

    /**
     * Persisted by save() after every marked range; it is also the lock that makes marking a range
     * and saving the status one step.
     */
    public final DownloadContentStatus mDownloadContentStatus;

    // Maximum allowed number of download requests to run concurrently.
    public final int mNumberOfConcurrentDownloadRequests;

    public final ContentManagementEventBus mContentManagementEventBus;

    /**
     * Gives the sorted already-downloaded ranges that start works from, plus the downloaded and
     * total byte counts; saveProgress marks new ranges in it.
     */
    public final MediaFileStatus mMediaFileStatus;

    /**
     * Contains all the DownloadRequests that were created by this Downloader, but may or may not be submitted
     * depending on maxNumberOfConcurrentDownloadRequests to limit the number of outgoing connections.
     */
    public final Queue<DownloadRequest> mDownloadRequests;

    /**
     * Contains all the DownloadRequests that have been submitted to the download service. An entry can be added or
     * removed from this map by callbacks(e.g. onSuccess, onFailure) invoked by a thread from download pool of the download
     * service. Therefore a Map implementation is needed to guarantee thread safety.
     */
    public ConcurrentMap<DownloadRequest, DownloadRequestStatus> mDownloadingRequests;

    public final SmoothStreamingDownloadExceptionUtils mExceptionUtils = new SmoothStreamingDownloadExceptionUtils();

    /**
     * Upper bound on each range request; start splits every gap into pieces no larger than this.
     */
    public final long mMaxChunkSizeBytes;

    /**
     * A running request persists a partial range only once more than this many bytes have arrived
     * since its last checkpoint.
     */
    public final long mCheckPointStepBytes;

    public final ContentUrlSelector mContentUrlSelector;

    public final SingleFileDownloadConfig mSingleFileDownloadConfig;

    /**
     * Read once from the config singleton; a CDN error turns fatal only when a request's try count
     * is above this value.
     */
    public final int mMaxDownloadRetries;

    public final long mDownloadTimeoutNanos;
    /**
     * Receives the stat file and also serves as the lock around writing it.
     */
    public final SmoothStreamingContentStore mContentStore;

    /**
     * Set by start and cleared by stop under mSubmitRequestMutex; the submit and retry paths check
     * it under the same lock, so nothing is submitted once stop has run.
     */
    public boolean mStarted;
    public final Object mSubmitRequestMutex = new Object();

    /**
     * Reference arguments are null-checked, while the concurrency limit, chunk size, checkpoint
     * step and timeout are stored as given. The in-flight map is only created in start, before any
     * request is submitted.
     */
    public SingleFileDownloader(final DownloadService downloadService,
                                final MediaFile mediaFile,
                                final MediaFileStatus mediaFileStatus,
                                final DownloadContentStatus downloadContentStatus,
                                final ContentManagementEventBus contentManagementEventBus,
                                final PlayableContent playableContent,
                                final SmoothStreamingURI lastUri,
                                final ContentUrlSelector contentUrlSelector,
                                final int numberOfConcurrentDownloadRequests,
                                final SmoothStreamingContentStore contentStore,
                                final ContentSessionContext context,
                                final long maxChunkSizeBytes,
                                final long checkPointStepBytes,
                                final long downloadTimeoutNanos) {

        mDownloadService = Preconditions.checkNotNull(downloadService, "downloadService");
        mMediaFile = Preconditions.checkNotNull(mediaFile, "mediaFile");
        mDownloadContentStatus = Preconditions.checkNotNull(downloadContentStatus, "downloadContentStatus");
        mContentManagementEventBus = Preconditions.checkNotNull(contentManagementEventBus, "contentManagementEventBus");
        mMediaFileStatus = Preconditions.checkNotNull(mediaFileStatus, "mediaFileStatus");
        mPlayableContent = Preconditions.checkNotNull(playableContent, "playableContent");
        mLastUri = Preconditions.checkNotNull(lastUri, "lastUri");
        mContentUrlSelector = Preconditions.checkNotNull(contentUrlSelector, "contentUrlSelector");
        mNumberOfConcurrentDownloadRequests = numberOfConcurrentDownloadRequests;
        mContentStore = Preconditions.checkNotNull(contentStore, "contentStore");
        mContext = Preconditions.checkNotNull(context, "context");
        mMaxChunkSizeBytes = maxChunkSizeBytes;
        mCheckPointStepBytes = checkPointStepBytes;
        mDownloadTimeoutNanos = downloadTimeoutNanos;

        // Concurrent because it is polled by whichever thread calls submitDownloadRequest,
        // including pool threads through onSuccess.
        mDownloadRequests = new ConcurrentLinkedQueue<>();
        mSingleFileDownloadConfig = SingleFileDownloadConfig.SingletonHolder.INSTANCE;
        mMaxDownloadRetries = mSingleFileDownloadConfig.getMaxDownloadRetries();
    }

    @Override
    public long getDownloadedSizeBytes() {
        return mMediaFileStatus.getDownloadedSizeBytes();
    }

    /**
     * Ratio of the first downloaded chunk to the whole file: a 25,000,000-byte first chunk of a
     * 100,000,000-byte file gives 0.25. A zero file size returns 0 instead of dividing.
     */
    @Override
    public float getPlayableDownloadRatio() {
        float download =  mMediaFileStatus.getFileSizeBytes();

        // Guards against a zero file size.
        if (download != 0) {
            download = (float)mMediaFileStatus.getFirstDownloadedChunkSizeInBytes() / (float)mMediaFileStatus.getFileSizeBytes();
        }

        return download;
    }

    @Override
    public long getTotalSizeBytes() {
        return mMediaFileStatus.getFileSizeBytes();
    }

    @Override
    public void onCancel(final DownloadRequest downloadRequest) {
        // NoOp
    }

    /**
     * Runs on a pool thread while a request is active. mBytesProcessed is treated as the byte
     * count within this request's range, so absolute file positions are offsets from the range
     * start.
     */
    @Override
    public void onDownloadProgress(final DownloadRequest downloadRequest,
                                   final DownloadStatistics downloadStats,
                                   final long downloadDurationNano) {
        // No status means stop cleared the map or a retry has replaced this request.
        final DownloadRequestStatus status = mDownloadingRequests.get(downloadRequest);
        if (status == null) {
            DLog.warnf("Request was canceled before");
            return;
        }
        status.mDownloadedBytes = downloadStats.mBytesProcessed;

        // With range start 1000, checkpoint 0, step 500 and 600 bytes received, 600 > 500, so
        // bytes 1000..1599 are saved and the checkpoint moves to 600. Exactly 500 bytes would not
        // trigger a save.
        if (status.mDownloadedBytes - status.mDownloadedBytesCheckPoint > mCheckPointStepBytes) {
            final long checkPointStart = status.mByteRange.getStart() + status.mDownloadedBytesCheckPoint;
            final long checkPointEnd = status.mByteRange.getStart() + status.mDownloadedBytes - 1;
            final ByteRange checkPointByteRange = new ByteRange(checkPointStart, checkPointEnd);
            saveProgress(checkPointByteRange);
            status.mDownloadedBytesCheckPoint = status.mDownloadedBytes;
        }
    }

    /**
     * Runs on a pool thread. On the retry path the failed request is swapped for a copy that
     * fetches the same range again, keeping its status entry.
     */
    @Override
    public void onFailure(final DownloadRequest downloadRequest,
                          final Exception downloadFailure,
                          final DownloadStatistics downloadStats) {
        final DownloadRequestStatus status = mDownloadingRequests.get(downloadRequest);
        if (status == null) {
            DLog.warnf("Request was canceled before");
            return;
        }

        final String prefix = "Fragment: ";
        String prefixedMessage = mExceptionUtils.getPrefixedMessage(downloadFailure, null, prefix);
        final ContentException translatedException = mExceptionUtils.translateException(downloadFailure,
                prefixedMessage, downloadStats);

        // The download failure is fatal if caused by
        // Disk full error (when faster SD card download is enabled)
        // Failed Retry exceeds the threshold
        if (mSingleFileDownloadConfig.mFasterSdCardDownload.getValue()
            && ContentException.ContentError.DISK_FULL == translatedException.getErrorCode()) {
            mContentManagementEventBus.postEvent(new FatalContentEventError(mPlayableContent,
                                                                            ContentSessionType.DOWNLOAD,
                                                                            translatedException,
                                                                            mContentUrlSelector != null ? mContentUrlSelector.getCurrentContentUrl().sessionId
                                                                                                        : null,
                                                                            ContentSessionType.DOWNLOAD));

        } else if (translatedException.getErrorCode() == ContentException.ContentError.CDN_ERROR &&
                   status.getTryCount() > mMaxDownloadRetries) {
            // With mMaxDownloadRetries at 3, a CDN error becomes fatal only once the request's try
            // count is 4 or more; before that it takes the retry path below.
            mContentManagementEventBus.postEvent(new FatalContentEventError(mPlayableContent,
                                                                            ContentSessionType.DOWNLOAD,
                                                                            translatedException,
                                                                            mContentUrlSelector != null ? mContentUrlSelector.getCurrentContentUrl().sessionId
                                                                                                        : null,
                                                                            ContentSessionType.DOWNLOAD));

        } else { // Otherwise, we will retry the download.
            // The event carries the try count before it is incremented.
            mContentManagementEventBus.postEvent(new RetriableContentEventError(mPlayableContent,
                                                                                ContentSessionType.DOWNLOAD,
                                                                                translatedException,
                                                                                status.getTryCount()));
            status.setTryCount(status.getTryCount() + 1);

            // Notify the url selector that there has been a download failure,
            // this is to enable the selector to make better url selection for retry.
            final ContentUrl currentUrl = mContentUrlSelector.getCurrentContentUrl();
            // The selector gets the incremented count, so its next current URL, read just below,
            // can differ from the one that failed.
            mContentUrlSelector.notifyDownloadFailure(
                    translatedException, currentUrl, status.getTryCount(), 0L, false,
                    null, downloadStats, DownloadType.FRAGMENT);

            // Looked up again because stop may have cleared the map while the event and selector
            // calls ran.
            final DownloadRequestStatus newRequestStatus = mDownloadingRequests.get(downloadRequest);
            if (newRequestStatus == null) {
                DLog.warnf("Request was canceled before");
                return;
            }

            // Only the URL is new. The headers, including Range, and the save callback are copied,
            // so the whole original range is fetched again and written to the same place, not
            // resumed from its checkpoint.
            final String newUrl = mLastUri.getAbsoluteUrl(mContentUrlSelector.getCurrentContentUrl().url);
            final DownloadRequest retryDownloadRequest = new BasicDownloadRequest(
                    newUrl,
                    downloadRequest.getHeaders(),
                    downloadRequest.getDownloadCallback(),
                    downloadRequest.getListener(),
                    downloadRequest.getTimeoutInNanos(),
                    downloadRequest.getPriority(),
                    downloadRequest.shouldDisableCompression(),
                    downloadRequest.shouldUncompressResponse(),
                    downloadRequest.shouldUseHttpResponseCache(),
                    downloadRequest.shouldAllowHttpRedirects(),
                    downloadRequest.shouldPersistHttpRedirects());

            // Holding the lock that stop uses to clear mStarted means a retry cannot be submitted
            // once stop has finished the flag change.
            synchronized (mSubmitRequestMutex) {
                if (!mStarted) {
                    DLog.warnf("Downloader was stopped.");
                    return;
                }
                // The retry inherits the old status, so the try count and checkpoint carry over,
                // and it takes the failed request's slot, keeping the in-flight count unchanged.
                // It is tracked before submitting, since a pool thread may complete it at once.
                mDownloadingRequests.put(retryDownloadRequest, newRequestStatus);
                mDownloadingRequests.remove(downloadRequest);
                mDownloadService.submitDownloadRequest(retryDownloadRequest, true);
            }
        }
    }

    /**
     * Runs on a pool thread. Removing the status both claims the request and frees its concurrency
     * slot, so the submitDownloadRequest call at the end can start the next pending range.
     */
    @Override
    public void onSuccess(final DownloadRequest downloadRequest, final DownloadStatistics downloadStats) {
        final DownloadRequestStatus status = mDownloadingRequests.remove(downloadRequest);
        if (status == null) {
            DLog.warnf("Request was canceled before");
            return;
        }

        mContentUrlSelector.notifyDownloadSuccess(downloadStats);

        // Marks the full range, covering bytes that onDownloadProgress already checkpointed as
        // well as the rest.
        saveProgress(status.mByteRange);

        submitDownloadRequest();
    }

    /**
     * With single-file downloads we don't store chunk metadata that represents successful downloads.
     * MediaFileStatus, however, keeps track of downloaded byte ranges internally.
     *
     * We save the stat-file when the media-file status is fully downloaded.
     */
    public final void saveFullyDownloadedStatFile() {
        // Locked on the content store so that stop and a final saveProgress on a pool thread do
        // not write the stat file at the same time.
        synchronized (mContentStore) {
            // The stat file records the stream's chunk count and mLastUri's chunk index.
            final SerializableStreamStatus statFile = new SerializableStreamStatus(mLastUri.mStream.getNumChunks(),
                                                                                   mLastUri.getChunkIndex());
            try {
                byte[] streamStatusBytes = statFile.serialize();
                int streamStatusSize = streamStatusBytes.length;

                ByteArrayInputStream streamStatusStream = new ByteArrayInputStream(streamStatusBytes);

                mContentStore.storeStatFile(mContext, mLastUri.mStream, streamStatusStream, streamStatusSize);
            } catch (final ContentException e) {
                // A store failure is only logged, so the download carries on.
                DLog.warnf("(non-fatal) Failed to checkpoint streamState for stream %s...", mLastUri.mStream.getType());
            }
        }
    }

    /**
     * Called from pool threads for both partial checkpoints and finished ranges. Marking and
     * saving are serialized on mDownloadContentStatus, and a failed save is logged without failing
     * the download. The completion check runs outside that lock after every call.
     */
    public final void saveProgress(ByteRange checkPointByteRange) {
        synchronized (mDownloadContentStatus) {
            mMediaFileStatus.markDownloaded(checkPointByteRange);

            try {
                mDownloadContentStatus.save();
            } catch (IOException e) {
                DLog.warnf("Failed to save progress: %s", e.getMessage());
                // Do not fail download if it fails to save progress
            }
        }

        SampleType sampleType = mLastUri.isAudio()
                ? SampleType.AUDIO_SAMPLE
                : SampleType.VIDEO_SAMPLE;
        // update download progress
        mContentManagementEventBus.postEvent(new ContentEventDownloadUpdate(mPlayableContent, ContentSessionType.DOWNLOAD, sampleType));

        // The stat file is written only once downloaded bytes equal the file size.
        if (getDownloadedSizeBytes() == getTotalSizeBytes()) {
            saveFullyDownloadedStatFile();
        }

    }

    /**
     * Computes every gap between the already-downloaded ranges, splits each gap by the max chunk
     * size, and queues one range request per piece before starting submission.
     */
    @Override
    public void start() {

        final List<ByteRange> sortedDownloadedByteRanges = mMediaFileStatus.getSortedDownloadedByteRanges();
        final long totalSizeBytes = mMediaFileStatus.getFileSizeBytes();
        final long maxChunkSizeBytes = mMaxChunkSizeBytes;
        // Byte ranges are sorted and non-overlapping
        Preconditions.checkNotNull(sortedDownloadedByteRanges, "sortedDownloadedByteRanges");

        List<ByteRange> byteRangesToDownload = new ArrayList<>();
        // Nothing saved yet, so the whole file, bytes 0 to size minus 1, is split.
        if (sortedDownloadedByteRanges.isEmpty()) { // if nothing has been downloaded
            ByteRangeUtils.splitRange(0, totalSizeBytes - 1, maxChunkSizeBytes,
                    byteRangesToDownload);
        } else {
            // For a 1000-byte file with [0-199] and [500-599] done: the first range leaves no gap
            // and moves the cursor to 200, the second queues 200..499 and moves it to 600, and the
            // tail 600..999 is added after the loop.
            long startDownloadRange = 0;
            for (final ByteRange byteRange : sortedDownloadedByteRanges) {
                if (startDownloadRange < byteRange.getStart()) {
                    ByteRangeUtils.splitRange(startDownloadRange, byteRange.getStart() - 1, maxChunkSizeBytes,
                            byteRangesToDownload);
                }
                startDownloadRange = byteRange.getEnd() + 1;
            }

            final ByteRange lastRange = sortedDownloadedByteRanges.get(sortedDownloadedByteRanges.size() - 1);
            if (lastRange.getEnd() < totalSizeBytes - 1) { // add rest of the file to the DownloadRequest queue
                ByteRangeUtils.splitRange(lastRange.getEnd() + 1, totalSizeBytes - 1, maxChunkSizeBytes,
                        byteRangesToDownload);
            }
        }

        for (final ByteRange range : byteRangesToDownload) {
            // Start and end are inclusive like ByteRange. submitDownloadRequest parses this header
            // back into a ByteRange to track status, so the format must stay readable by
            // ByteRange.fromString.
            final String rangeValue = String.format(Locale.US, "bytes=%s-%s", range.getStart(), range.getEnd());
            final ImmutableBiMap<String, String> headers = ImmutableBiMap.of("Range", rangeValue);
            // The base URL is fixed when the request is built; queued requests keep it even if the
            // selector later changes.
            final String fullUrl = mLastUri.getAbsoluteUrl(mContentUrlSelector.getCurrentContentUrl().url);

            // Each request gets its own callback bound to its range, so response bodies land at
            // the right offset in the media file.
            final SingleFileSaveCallback singleFileSaveCallback = new SingleFileSaveCallback(mMediaFile, range);
            // Background tier, with the range size cast to int as the priority value.
            final DownloadRequestPriority newPriority = new DownloadRequestPriority(PriorityTier.BACKGROUND,
                    (int)range.getSizeBytes(), 0L);
            final DownloadRequest downloadRequest = new BasicDownloadRequest(
                    fullUrl,
                    headers,
                    singleFileSaveCallback::save,
                    this,
                    mDownloadTimeoutNanos,
                    newPriority,
                    true, // disableCompression
                    true, // uncompressResponse
                    false, // useHttpResponseCache
                    true,  // allowHttpRedirects
                    false); // persistHttpRedirects

            mDownloadRequests.offer(downloadRequest);
        }

        // A fresh map replaces any earlier one and exists before mStarted is set, so stop and the
        // callbacks find it.
        mDownloadingRequests = new ConcurrentHashMap<>();

        mStarted = true;

        // initiate progress bar accordingly
        if (getDownloadedSizeBytes() == getTotalSizeBytes()) {
            SampleType sampleType = mLastUri.isAudio()
                    ? SampleType.AUDIO_SAMPLE
                    : SampleType.VIDEO_SAMPLE;
            // Note, this could trigger many times so we should expect consumer can process multiple times.
            mContentManagementEventBus.postEvent(new ContentEventDownloadUpdate(mPlayableContent, ContentSessionType.DOWNLOAD, sampleType));
        }

        // Starts the first batch, up to the concurrency limit.
        submitDownloadRequest();
    }

    @Override
    public void stop() {
        // Returning early also keeps stop from touching the in-flight map before start has created
        // it.
        if (!mStarted) {
            return;
        }
        synchronized (mSubmitRequestMutex) {
            mStarted = false;
        }

        // Pending requests still in the queue are left there; they are never submitted because
        // mStarted is now false.
        for (final DownloadRequest downloadRequest : mDownloadingRequests.keySet()) {
            mDownloadService.cancelDownloadRequest(downloadRequest);
        }
        // Late callbacks for cancelled requests then find no status and return.
        mDownloadingRequests.clear();

        // Covers a download that reached full size, so the stat file exists before the media file
        // is closed.
        if (getDownloadedSizeBytes() == getTotalSizeBytes()) {
            saveFullyDownloadedStatFile();
        }

        try {
            mMediaFile.close();
        } catch (final IOException e) {
            DLog.warnf(e.getMessage());
        }
    }

    /**
     * Takes the lock so that pool threads calling from onSuccess and the start thread do not
     * exceed the limit together. With a limit of 3, 2 in flight and 5 pending, one request is
     * submitted and 4 stay queued.
     */
    public final void submitDownloadRequest() {
        synchronized (mSubmitRequestMutex) {
            if (!mStarted) {
                DLog.warnf("Downloader was stopped.");
                return;
            }
            while (mDownloadingRequests.size() < mNumberOfConcurrentDownloadRequests && !mDownloadRequests.isEmpty()) {
                final DownloadRequest downloadRequest = mDownloadRequests.poll();
                Preconditions.checkNotNull(downloadRequest, "downloadRequest");
                // The byte range is recovered from the Range header that start wrote, not kept on
                // the request.
                final String rangeValue = downloadRequest.getHeaders().get("Range");
                final ByteRange byteRange = ByteRange.fromString(rangeValue);
                final DownloadRequestStatus status = new DownloadRequestStatus(byteRange);
                // Tracked before submitting, since a pool thread may complete it at once.
                mDownloadingRequests.put(downloadRequest, status);
                mDownloadService.submitDownloadRequest(downloadRequest, true);
            }
        }
    }
}
