package com.amazon.avod.content.smoothstream.manifest.acquisition;

import android.net.Uri;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.smoothstream.manifest.acquisition.events.NewContentDownloadedEvent;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.DownloadType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.BasicDownloadRequest;
import com.amazon.avod.media.downloadservice.BlockingDownloadAdapter;
import com.amazon.avod.media.downloadservice.DownloadCallback;
import com.amazon.avod.media.downloadservice.DownloadRequestPriority;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.downloadservice.SaveCallback;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.retry.BackoffPolicySupportedRetriableCall;
import com.amazon.avod.media.framework.retry.ExceptionBasedRetryPolicy;
import com.amazon.avod.media.framework.retry.RetriableCall;
import com.amazon.avod.media.framework.retry.RetryListener;
import com.amazon.avod.media.framework.retry.RetryPolicy;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.BackoffPolicy;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class for downloading an object using the DownloadService, with retry capability, and constructing
 * it from disk if it has already been downloaded.
 * <p>
 * Reading/writing objects from disk or HTTP streams is delegated to callbacks.
 *
 * @param <T> The type of object being downloaded.
 */
public class RetryingObjectAcquirer<T> {
    public final BlockingDownloadAdapter mDownloadAdapter;
    public final ContentManagementEventBus mContentEventBus;
    public final RetryPolicy<T> mRetryPolicy;

    public final Stopwatch mStopwatch;

    /**
     * Shared across attempts: a redirect seen in one attempt changes the URL the next retry starts
     * from. Guarded by the lock in acquireObject.
     */
    public ContentUrl mCurrentContentUrl = null;

    /**
     * Interface for reading/writing objects to/from disk + translating errors.
     *
     * @param <T> The type of object being downloaded.
     */
    public interface RetryingObjectAcquirerCallbacks<T> extends SaveCallback {
        /**
         * Gets the resource path of the object being downloaded.
         * @param retrySpecificUrl ContentUrl for the object to attempt to retrieve
         * @return Object url to be retrieved. This should never be null.
         */
        @Nonnull
        String getObjectUrl(final ContentUrl retrySpecificUrl);

        /**
         * Gets the headers to be associated with a request for the object being downloaded.
         * @return Object headers to be associated with a request to retrieve the object. Can be null.
         */
        @Nullable
        Map<String, String> getObjectHeaders();

        /**
         * Translates exceptions thrown from this class into results that will be handled as part of a self-healing retry flow
         * @param exception Exception to translate
         * @param stats Statistics related to the failure, if any
         * @return Status of exception. This should never be null.
         */
        @Nonnull
        ContentException translateException(@Nonnull final Exception exception, @Nullable final DownloadStatistics stats);

        /**
         * Checks for the existence of a local object. Returning true indicates the object has already previously been
         * read in from the network (i.e. we should avoid re-downloading it and instead recycle the local one).
         * @return True if a local object exists already.
         */
        boolean localObjectExists();

        /**
         * Reads a local object.
         *
         * @param objectHeaders Optionally, headers that can be associated with the object.
         * @return The object read from disk (if any)
         * @throws ContentException
         */
        @Nullable
        T readLocalObject(@Nullable final Map<String, List<String>> objectHeaders) throws ContentException;

        /**
         * Deletes a local object. This gets called when reading the local object has failed.
         */
        void deleteLocalObject();
   }

    /**
     * Instantiates the retrying object downloader with the given service.
     *
     * @param downloadService service performing downloads.
     * @param contentEventBus Event bus for posting successful network downloads
     */
    public RetryingObjectAcquirer(@Nonnull final DownloadService downloadService, @Nonnull final ContentManagementEventBus contentEventBus) {
        final BlockingDownloadAdapter downloadAdapter = new BlockingDownloadAdapter(downloadService);
        // Only ContentException is listed here. The download task throws only what
        // translateException returns, so download failures are always that type.
        final RetryPolicy<T> retryPolicy = new ExceptionBasedRetryPolicy<T>(ImmutableList.of(ContentException.class));
        // Measures a single acquireObject call. It is started inside the lock and reset in the
        // finally block.
        final Stopwatch stopwatch = Stopwatch.createUnstarted(Tickers.ANDROID_TICKER);
        mDownloadAdapter = Preconditions.checkNotNull(downloadAdapter, "downloadAdapter");
        mContentEventBus = Preconditions.checkNotNull(contentEventBus, "contentEventBus");
        mRetryPolicy = Preconditions.checkNotNull(retryPolicy, "retryPolicy");
        mStopwatch = Preconditions.checkNotNull(stopwatch, "stopwatch");
    }

    /**
     * Downloads (with retry capability) the abstract object to a file via the DownloadService.
     *
     * @param contentUrlSelector Provides the content URL to download and is notified of redirects and successes
     * @param content The content that is being downloaded.
     * @param sessionType Type of session for which this content is being downloaded
     * @param maxAttempts Maximum number of attempts.
     * @param timeout Timeout for the retriable call (passed in milliseconds).
     * @param backoffPolicy How much time to wait between retries.
     * @param acquirerCallbacks Interface for reading/writing objects to/from disk + translating errors.
     * @param requestProcessingPriority Specifies the priority at which to process the download request.
     * @param disableCompression If true, compression is disabled for the download request.
     * @param shouldUncompressResponse Should the response from the server be uncompressed?
     * @param streamHexEncodedManifest True to request hex encoding for DASH manifests, otherwise false.
     * @param requestSegmentListManifest True if the manifest URL needs to be set to the 'segmentList' manifest;
     *                                   false if the default manifest should be used.
     * @param downloadTimeout Timeout for the download request.
     * @param forceRefresh If true then ignore whether or not the manifest exists locally and refresh.
     * @param requestId Unique request ID for this download.
     * @param downloadType type of the download being requested
     * @param contentType The type of content the given url refers to.
     * @param shouldUseResponseCache true if the response cache should be used, false otherwise.
     * @param shouldAllowHttpRedirects true if redirection of HTTP requests (302s) should be allowed, false otherwise.
     * @param shouldPersistHttpRedirects Persist the redirected URL for future use if true
     * @return The downloaded object, if any.
     * @throws ContentException
     */
    @Nullable
    public T acquireObject(
        @Nonnull final ContentUrlSelector contentUrlSelector,
        @Nonnull final PlayableContent content,
        @Nonnull final ContentSessionType sessionType,
        final int maxAttempts,
        @Nonnull final TimeSpan timeout,
        final BackoffPolicy backoffPolicy,
        @Nonnull final RetryingObjectAcquirerCallbacks<T> acquirerCallbacks,
        @Nonnull final DownloadRequestPriority requestProcessingPriority,
        final boolean disableCompression,
        final boolean shouldUncompressResponse,
        final boolean streamHexEncodedManifest,
        final boolean requestSegmentListManifest,
        @Nonnull final TimeSpan downloadTimeout,
        final boolean forceRefresh,
        @Nonnull final String requestId,
        @Nonnull final DownloadType downloadType,
        @Nonnull final ContentType contentType,
        final boolean shouldUseResponseCache,
        final boolean shouldAllowHttpRedirects,
        final boolean shouldPersistHttpRedirects
    ) throws ContentException {
        // Serializes calls on this instance because mCurrentContentUrl and mStopwatch are shared.
        // A Guava Stopwatch that is already running throws on start.
        synchronized (this) {
            Preconditions.checkNotNull(downloadType, "downloadType");

            // Taken once per call. Each attempt then reads the field, so redirects reported by the
            // selector during earlier attempts are picked up.
            mCurrentContentUrl = contentUrlSelector.getCurrentContentUrl();

            mStopwatch.start();
            final Callable<T> downloadTask = new Callable<T>() {
                @Override
                public T call() throws ContentException {
                    // True only when a local copy existed but could not be read. It then disables
                    // the response cache for the network request, so the rejected data is not
                    // served again from a cache.
                    boolean localCacheLookupFailed;
                    final Map<String, List<String>> objectHeaders;

                    // Check the disk for the object we are attempting to download
                    if (acquirerCallbacks.localObjectExists()) {
                        try {
                            // Only use the local version if we aren't forcing a refresh.
                            if (!forceRefresh) {
                                //  We recycle the object being downloaded if unserialization of a (possibly) previously downloaded file works.
                                DLog.logf("Object for %s already downloaded; recycling!", content);
                                // No response headers exist for a copy read from disk, so none are
                                // passed.
                                return acquirerCallbacks.readLocalObject(null);
                            }
                            // Reached only when forceRefresh is set. The local copy is then
                            // ignored without being read, and no read failure is recorded.
                            localCacheLookupFailed = false;
                        } catch (final ContentException e) {
                            DLog.errorf("Reading cached object for %s failed - will attempt re-download", content);
                            localCacheLookupFailed = true;
                            mContentEventBus.postEvent(new RetriableContentEventError(content, sessionType, e, 1));
                            // Removed so that later attempts and later calls do not try to recycle
                            // the unreadable copy again.
                            acquirerCallbacks.deleteLocalObject();
                        }
                    } else {
                        localCacheLookupFailed = false;
                    }

                    // Rebuilt from the field on every attempt, so decorations are added once per
                    // attempt and never stack across retries.
                    ContentUrl retrySpecificUrl = mCurrentContentUrl;

                    // Order matters: the segmentList parameter comes first and hex encoding
                    // second. A DASH URL with both set ends in
                    // "?manifestType=segmentList&encoding=hex".
                    if (requestSegmentListManifest) {
                        retrySpecificUrl = RetryingObjectAcquirer.this.decorateCurrentContentUrl(retrySpecificUrl, "manifestType", "segmentList");
                    }

                    if (streamHexEncodedManifest && ContentUrl.isDashUrl(retrySpecificUrl)) {
                        retrySpecificUrl = RetryingObjectAcquirer.this.decorateCurrentContentUrl(retrySpecificUrl, "encoding", "hex");
                    }

                    // Send the request to the DownloadService
                    final BasicDownloadRequest request =
                        new BasicDownloadRequest(acquirerCallbacks.getObjectUrl(retrySpecificUrl),
                            acquirerCallbacks.getObjectHeaders(),
                            new DownloadCallback() {
                                @Override
                                public void onDownloadRedirected(final Uri location) {
                                    // The selector decides whether the redirect counts. The
                                    // current URL only moves when it returns true.
                                    if (contentUrlSelector.notifyDownloadRedirect(mCurrentContentUrl, location)) {
                                        mCurrentContentUrl = contentUrlSelector.getCurrentContentUrl();
                                    }
                                }

                                @Override
                                public void save(final InputStream inputStream, final int dataLength) throws MediaException {
                                    // Data is written through the callbacks during the download.
                                    // The success branch below reads it back from there.
                                    acquirerCallbacks.save(inputStream, dataLength);
                                }
                            },
                            mDownloadAdapter,
                            // Download request timeout, in nanoseconds
                            downloadTimeout.mTimeNanoSeconds,
                            requestProcessingPriority,
                            disableCompression,
                            shouldUncompressResponse,
                            shouldUseResponseCache && !forceRefresh && !localCacheLookupFailed,
                            shouldAllowHttpRedirects,
                            shouldPersistHttpRedirects);
                    // Blocks this thread until the request finishes. The second argument is true
                    // only for the PRIMARY tier.
                    final BlockingDownloadAdapter.BlockingDownloadResult result = mDownloadAdapter.submitRequestAndBlock(
                        request,
                        requestProcessingPriority.mTier == PriorityTier.PRIMARY);

                    // Process the result and either return the retrieved object, or if an exception was thrown, translate and throw it
                    final boolean failure = result.mType == BlockingDownloadAdapter.BlockingDownloadResult.ResultType.FAILURE;
                    // The translated exception is thrown so that the retry policy sees a
                    // ContentException and can try again, up to maxAttempts.
                    if (failure) {
                        throw acquirerCallbacks.translateException(result.getException(), result.mStatistics);
                    } else {
                        contentUrlSelector.notifyDownloadSuccess(result.mStatistics);
                        // Reports the URL actually requested, including any query decorations, not
                        // the redirected URL stored in mCurrentContentUrl.
                        mContentEventBus.postEvent(new NewContentDownloadedEvent(content, sessionType, retrySpecificUrl, result.mStatistics, contentType));

                        final DownloadStatistics statistics = result.mStatistics;
                        // With no statistics or no raw headers, the saved object is read with null
                        // headers.
                        if (statistics != null && statistics.mUnformattedHeaders != null) {
                            objectHeaders = new HashMap<>();
                            for (final Map.Entry<String, List<String>> entry : statistics.mUnformattedHeaders.entrySet()) {
                                final String key = entry.getKey();
                                // Entries with a null or empty name, or a null value list, are
                                // skipped. Only named headers reach readLocalObject.
                                if (key != null &&
                                        !key.isEmpty() &&
                                        entry.getValue() != null) {
                                    objectHeaders.put(key, entry.getValue());
                                }
                            }
                        } else {
                            objectHeaders = null;
                        }

                        // Reads back what save() just wrote, now with the response headers
                        // attached.
                        return acquirerCallbacks.readLocalObject(objectHeaders);
                    }
                }
        };

            // After each failed attempt the selector decides whether the next one moves to another
            // content URL, and the next attempt reads the URL it settled on.
            final RetryListener<T> retryListener = new RetryListener<T>() {
                @Override
                public RetriableCall.RetryCode onRetriableFailure(final Exception exception, final T result,
                        final int tryFailureCount, final boolean wasExceptionError) {
                    if (!(exception instanceof ContentException)) {
                        return RetriableCall.RetryCode.CONTINUE;
                    }
                    final RetriableCall.RetryCode retryCode = contentUrlSelector.notifyDownloadFailure(
                            (ContentException) exception, mCurrentContentUrl, tryFailureCount,
                            mStopwatch.elapsed(TimeUnit.MILLISECONDS), false, null, null, downloadType);
                    mCurrentContentUrl = contentUrlSelector.getCurrentContentUrl();
                    return retryCode;
                }
            };

            // Perform the download with retries.
            final RetriableCall<T> retriableCall = new BackoffPolicySupportedRetriableCall<T>(downloadTask, mRetryPolicy,
                    maxAttempts, retryListener, (int) timeout.getTotalMilliseconds(), backoffPolicy);
            // The timeout is cast to int milliseconds. Values above Integer.MAX_VALUE ms, about
            // 24.8 days, wrap.
            try {
                return retriableCall.call();
            } catch (final Exception e) {
                // Any exception that leaves the retry loop, including the last failed attempt,
                // reaches the caller as a ContentException. No statistics are passed because none
                // are available at this point.
                throw acquirerCallbacks.translateException(e, null);
            } finally {
                // Runs on every path so that the next call can start the stopwatch again.
                mStopwatch.reset();
            }
        }
    }

    /**
     * Constructs a new CurrentContentUrl with the given Query Parameter appended
     *
     * @param currentContentUrl Current content url to decorate
     * @param paramName Name of the Query Parameter to append
     * @param paramValue Value for the given Query Parameter
     * @return A new ContentUrl with the given Query Parameter appended
     */
    @Nonnull
    public final ContentUrl decorateCurrentContentUrl(@Nonnull final ContentUrl currentContentUrl,
                                                      @Nonnull final String paramName,
                                                      @Nonnull final String paramValue) {
        final Uri currentUrl = Uri.parse(currentContentUrl.url);
        final Uri decoratedUrl = currentUrl.buildUpon().appendQueryParameter(paramName, paramValue).build();
        // The new ContentUrl is built from the original one plus the decorated string. The
        // original is not modified.
        return new ContentUrl(decoratedUrl.toString(), currentContentUrl);
    }
}
