package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Handles a low level download to the {@link DownloadService}, monitors progress, and calls
 * callbacks reporting success or failure of the retrieval.  Failed downloads are retried
 * after a delay.
 */
public class DownloadServiceDownloadTracker implements DownloadListener {

    public final DownloadService mDownloadService;
    public final FragmentValidator mValidator;
    public final SmoothStreamingContentStore mContentStore;
    public final SmoothStreamingDownloadExceptionUtils mExceptionUtils;
    public final SmoothStreamingRequestPrioritizationUtils mPrioritizationUtils;
    public final SmoothStreamingPlaybackConfig mPlaybackConfig;
    public final TimeSpan mMaximumRetryDelay;
    public final ScheduledExecutorService mScheduledRetryExecutor;
    public final SurgingResourcePool<GrowableBuffer> mBufferPool;
    public final long mDownloadHandle;
    public final boolean mShouldAllowCdnFragmentRedirects;

    /**
     * Guards mIsCancelled, mRequest and the counters. Every forwarding path checks mIsCancelled
     * under it, so nothing reaches the controller after cancel() returns.
     */
    public final Object mStateMutex = new Object();
    public boolean mIsCancelled = false;
    public int mTryCount = 0;
    public long mAggregateTimeInNanoseconds = 0;

    /**
     * These are assigned after construction and must be set before download(). queueDownload reads
     * mContext, mTimeOutInNanos and mDownloadController, and onFailure needs mRetryDelayBackoff.
     */
    public ContentSessionContext mContext;
    public SmoothStreamingLazyFragmentRequest mRequest;
    public long mTimeOutInNanos;
    public TimeSpan mRetryDelayBackoff;
    public ConcurrentFragmentDownloader mDownloadController;
    public boolean mShouldConsumeExactAudioFragment;

    /**
     * Creates a tracker with the given utilities needed during it's lifecycle.
     *
     * @param downloadService       the service that runs the download requests
     * @param validator             specifies if retrieval attempts have been successful
     * @param contentStore          store holding the already retrieved fragments
     * @param exceptionUtils        utilities to translate exception received now to plain ContentExceptions sent to client listeners
     * @param prioritizationUtils   ability to prioritize the fragments being retrieved
     * @param playbackConfig        playback config settings
     * @param scheduledRetryExecutor the executor responsible for scheduling retry requests
     * @param bufferPool            contains the buffers used to execute the request, used to control the number of active buffers
     * @param downloadHandle        handle used to correlate this object with its creator
     */
    public DownloadServiceDownloadTracker(final DownloadService downloadService,
                                          final FragmentValidator validator,
                                          final SmoothStreamingContentStore contentStore,
                                          final SmoothStreamingDownloadExceptionUtils exceptionUtils,
                                          final SmoothStreamingRequestPrioritizationUtils prioritizationUtils,
                                          final SmoothStreamingPlaybackConfig playbackConfig,
                                          final ScheduledExecutorService scheduledRetryExecutor,
                                          final SurgingResourcePool<GrowableBuffer> bufferPool,
                                          final long downloadHandle) {
        mContentStore = contentStore;
        mDownloadService = downloadService;
        mValidator = validator;
        mExceptionUtils = exceptionUtils;
        mPrioritizationUtils = prioritizationUtils;
        mPlaybackConfig = playbackConfig;
        // Both config values are read once here. Later config changes do not reach an existing
        // tracker.
        mMaximumRetryDelay = mPlaybackConfig.mMaximumRetryDelay.getValue();
        mScheduledRetryExecutor = scheduledRetryExecutor;
        mBufferPool = bufferPool;
        mDownloadHandle = downloadHandle;
        mShouldAllowCdnFragmentRedirects = mPlaybackConfig.mShouldAllowCdnFragmentRedirects.getValue().booleanValue();
    }

    /**
     * Attempts to interrupt any in progress requests and mark that no more requests should continue.
     */
    public void cancel() {
        synchronized (mStateMutex) {
            // The flag is set under the mutex, so callbacks already waiting for it see the
            // cancellation and drop their events.
            mIsCancelled = true;
            if (mRequest != null) {
                mDownloadService.cancelDownloadRequest(mRequest);
            }
        }
    }

    /**
     * Downloads the given fragment, or reports success right away if a usable fragment is
     * already available in the content store.
     */
    public void download(final SmoothStreamingURI uri, final boolean isRetryAllowed) {
        final boolean isUpgradeAttempt = uri.mFragmentType == FragmentType.UPGRADE;

        final SmoothStreamingURI cachedUri;
        if (uri.isInitFragment()) {
            // If it is an initialization fragment, we never ask for upgrade quality.
            cachedUri = mContentStore.isFragmentAvailable(mContext, uri) ? uri : null;
        } else if (uri.isAudio() && mShouldConsumeExactAudioFragment) {
            // In exact-audio mode only the same audio fragment counts as cached.
            cachedUri = mContentStore.isFragmentAvailable(mContext, uri) ? uri : null;
        } else {
            // An upgrade needs the exact requested quality. Otherwise any stored quality will do,
            // and the best stored one is reported, which can differ from the requested URI.
            final boolean isUpgradeAvailable =
                    isUpgradeAttempt
                            ? mContentStore.isFragmentAvailable(mContext, uri)
                            : mContentStore.isAnyFragmentAvailable(mContext, uri);
            SmoothStreamingURI potentialCachedUri = null;
            if (isUpgradeAvailable) {
                try {
                    potentialCachedUri = mContentStore.getBestQualityAvailable(mContext, uri);
                } catch(final ContentException e) {
                    // On failure the fragment is treated as not cached and downloaded again.
                    DLog.warnf("Failed to get existing fragment quality...");
                }
            }
            cachedUri = potentialCachedUri;
        }

        if (cachedUri != null) {
            // Notify success on the executor thread
            try {
                // Success is reported on the executor, never on the caller's thread. Cancellation
                // is checked again when the task runs because cancel() may happen in between.
                mScheduledRetryExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mStateMutex) {
                            if (!mIsCancelled) {
                                mDownloadController.notifyDownloadSuccess(cachedUri, mDownloadHandle);
                            } else {
                                DLog.logf("Skipping notifyDownloadSuccess as this session was canceled already.");
                            }
                        }
                    }
                });
            } catch (final RejectedExecutionException e) {
                // If the executor rejects the task, there is neither a callback nor a download for
                // this URI.
                DLog.logf("Executor was terminated but we are still trying to notifyDownloadSuccess. Callback will not be called.");
            }
        } else {
            // A fresh download starts with try count 0.
            queueDownload(uri, 0, isRetryAllowed);
        }

    }


    @Override
    public void onCancel(final DownloadRequest downloadRequest) {
        // Callbacks must be for the current request. Once queueDownload replaces mRequest, a
        // callback from the older request fails this check.
        Preconditions.checkArgument(downloadRequest.equals(mRequest), "We didn't submit this request!");
        // onCancel is valid only after cancel() has set the flag.
        Preconditions.checkState(mIsCancelled, "Shouldn't get cancelled unless we requested it!");
    }

    @Override
    public void onDownloadProgress(final DownloadRequest downloadRequest,
                                   final DownloadStatistics downloadStatistics,
                                   final long byteReductionCount) {
        Preconditions.checkArgument(downloadRequest.equals(mRequest), "We didn't submit this request!");
        synchronized (mStateMutex) {
            if (!mIsCancelled) {
                mDownloadController.onDownloadProgress(
                        mRequest.getAdjustedUri(),
                        mDownloadHandle,
                        mTryCount,
                        downloadStatistics,
                        byteReductionCount);
            } else {
                DLog.logf("onDownloadProgress was called but the session was canceled. Not propagating the event.");
            }
        }
    }

    @Override
    public void onFailure(final DownloadRequest downloadRequest,
                          final Exception exception,
                          final DownloadStatistics downloadStatistics) {
        Preconditions.checkArgument(downloadRequest.equals(mRequest), "We didn't submit this request!");
        Preconditions.checkNotNull(downloadStatistics, "statistics");
        synchronized (mStateMutex) {
            if (mIsCancelled) {
                DLog.logf("onFailure was called but the session was canceled. Not propagating the event.");
                return;
            } else {
                // Time spent on failed attempts accumulates and is included in the total reported
                // on success.
                mAggregateTimeInNanoseconds += downloadStatistics.mTotalTimeInNanoseconds;
                // The count is incremented before reporting, so the first failure is reported as
                // try 1.
                ++mTryCount;

                // Captured before initDownloadParams is called, so the controller gets the URI as
                // it stood for this attempt.
                final SmoothStreamingURI adjustedUri = mRequest.getAdjustedUri();
                mRequest.initDownloadParams();
                mDownloadController.onFailure(
                        adjustedUri,
                        mDownloadHandle,
                        mRequest.mManifestUrl,
                        translateException(exception, downloadStatistics),
                        mTryCount,
                        downloadStatistics);

                // Re-queue the request after a delay that grows with the try count, capped at the maximum retry delay
                final long delayInMs = java.lang.Math.min(
                        mRetryDelayBackoff.getTotalMilliseconds() * mTryCount,
                        mMaximumRetryDelay.getTotalMilliseconds());
                // For example, with a 500 ms backoff the third failure waits 1500 ms, unless the
                // maximum retry delay is smaller.
                try {
                    // The retry runs without the mutex and reads mRequest and mTryCount when it
                    // fires. queueDownload checks cancellation itself.
                    mScheduledRetryExecutor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            // Cache sessions re-queue with the flag unset
                            final ContentSessionType sessionType = mContext.getEffectiveSessionType();

                            // The caller's original isRetryAllowed is not reused. It is false for
                            // CONTENT_CACHE and LIVE_CACHE and true for every other session type.
                            queueDownload(mRequest.getAdjustedUri(),
                                    mTryCount,
                                    !(sessionType == ContentSessionType.CONTENT_CACHE || sessionType == ContentSessionType.LIVE_CACHE));
                        }
                    }, delayInMs, TimeUnit.MILLISECONDS);
                } catch (final RejectedExecutionException e) {
                    // The failure was already reported above, but no further retry will happen.
                    DLog.logf("Executor was terminated but we are still trying to enqueue download. Not enqueuing");
                }
            }
        }
    }

    @Override
    public void onSuccess(final DownloadRequest downloadRequest, final DownloadStatistics downloadStatistics) {
        Preconditions.checkArgument(downloadRequest.equals(mRequest), "We didn't submit this request!");
        synchronized (mStateMutex) {
            if (!mIsCancelled) {
                mAggregateTimeInNanoseconds += downloadStatistics.mTotalTimeInNanoseconds;
                // The successful attempt is counted too, so two failures then a success report 3.
                ++mTryCount;

                final SmoothStreamingURI adjustedUri = mRequest.getAdjustedUri();
                mRequest.initDownloadParams();
                mDownloadController.onSuccess(
                        adjustedUri,
                        mDownloadHandle,
                        mRequest.mManifestUrl,
                        mTryCount,
                        mAggregateTimeInNanoseconds,
                        downloadStatistics);
            } else {
                DLog.logf("onSuccess was called but the session was canceled. Not propagating the event.");
            }
        }
    }

    /**
     * Queue a download with the {@link DownloadService} with the corresponding tryCount
     * and target uri. The new request replaces the tracked request.
     *
     * @param uri               specifies what to retrieve
     * @param tryCount          metric used for logging and reporting failures
     * @param isRetryAllowed    flag passed on to the {@link DownloadService} with the request
     */
    public final void queueDownload(final SmoothStreamingURI uri, final int tryCount, final boolean isRetryAllowed) {
        synchronized (mStateMutex) {
            if (!mIsCancelled) {
                // Every attempt gets a new request object that replaces the tracked one. CDN
                // fragment redirects are always allowed for non-live streams, and for live streams
                // only when the config flag is set.
                mRequest = new SmoothStreamingLazyFragmentRequest(mValidator, mContentStore, mPrioritizationUtils, mTimeOutInNanos,
                        mBufferPool, (!mContext.mVideoSpec.isLiveStream() || mShouldAllowCdnFragmentRedirects)
                );
                // The request is wired to this tracker and controller before submission, since
                // callbacks can arrive as soon as it is submitted.
                mRequest.mController = mDownloadController;
                mRequest.mListener = this;
                mRequest.mContext = mContext;
                mRequest.mTryCount = tryCount;
                mRequest.mUri = uri;
                mDownloadService.submitDownloadRequest(mRequest, isRetryAllowed);
            }
        }
    }

    /**
     * Delegate to {@link SmoothStreamingDownloadExceptionUtils} to determine the appropriate
     * {@link ContentException} to create.
     *
     * @param downloadException specific info about the error that happened
     * @param downloadStatistics metrics generated from how the call was processed
     * @return the exception which describes the error
     */
    public final ContentException translateException(final Exception downloadException, final DownloadStatistics downloadStatistics) {
        // Only a TimeoutException gets the extra byte count and elapsed time. For other errors the
        // additional message is null.
        final String additionalMessage = (downloadException instanceof TimeoutException)
                ? String.format(Locale.US,
                        "Fragment %s timed out (got %s bytes in %s ms). ",
                        mRequest.getAdjustedUri(),
                        downloadStatistics.mBytesProcessed,
                        TimeUnit.NANOSECONDS.toMillis(downloadStatistics.mProcessedTimeInNanoseconds))
                : null;

        final String message = mExceptionUtils.getPrefixedMessage(downloadException, additionalMessage, "Fragment: ");
        return mExceptionUtils.translateException(downloadException, message, downloadStatistics);
    }

}
