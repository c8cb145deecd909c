/*
 * Schedules download requests on a shared executor, either straight away or through a tiered
 * priority queue that is drained up to a concurrency limit. Requests enter through
 * submitDownloadRequest. Queued ones are dispatched by updateRunningRequests, which runs again
 * whenever a download finishes or a setting that affects the queue changes.
 * DownloadCallableFactory wraps each dispatched request in a DownloadCallableV2 or
 * DownloadCallableV1, and its future stays in one of two running maps until mCallbackInvoker
 * removes it, updates bandwidth statistics and reports success or failure. Cancel paths take the
 * request out of the maps or the queue under mRunningRequestsLock and either report onCancel or
 * re-enqueue it themselves.
 */
package com.amazon.avod.media.downloadservice.internal;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.BandwidthStatistics;
import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadRequestPriority;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.framework.executors.TimeoutScheduledExecutor;
import com.amazon.avod.media.framework.resources.SurgingBufferPool;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.amazon.cloud9.android.knobs.Knobs;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * {@link DownloadService} implementation capable of handling prioritized download requests, using a
 * {@link DownloadCallable} to perform each download.
 *
 * <p>
 * The service is thread-safe.
 * </p>
 */
public class PrioritizingDownloadService implements DownloadService {
    /**
     * Factory object for creating a {@link DownloadCallable} wrapping a {@link DownloadRequest}.
     */
    public final DownloadCallableFactory mCallableFactory;

    /**
     * Task scheduler to dispatch {@link DownloadCallable}s for concurrent execution.
     */
    public final TimeoutScheduledExecutor mScheduler;

    /**
     * Object dedicated to tracking statistics about {@link DownloadRequest}s.
     */
    public final DownloadServiceStatisticsTracker mDownloadServiceStatsTracker;

    /**
     * Built in the constructor from the background throttle settings and the shared statistics
     * tracker.
     */
    public final DownloadThrottle mDownloadThrottle;

    /**
     * Maximum number of {@link DownloadRequest}s that can run concurrently.
     */
    public final int mDownloadServiceMaxConcurrentDownloads;

    /**
     * {@link DownloadRequest}s waiting in a queue to get dispatched.
     */
    public final DownloadServiceQueue mQueuedRequests;

    /**
     * {@link DownloadRequest}s being executed concurrently but limited by
     * {@link PrioritizingDownloadService#mDownloadServiceMaxConcurrentDownloads}.
     */
    public final Map<DownloadRequest, ScheduledFuture> mConcurrencyLimitedRunningRequests =
            new ConcurrentHashMap<DownloadRequest, ScheduledFuture>();
    /**
     * {@link DownloadRequest}s dispatched as soon as they are submitted to the service, without queuing.
     */
    public final Map<DownloadRequest, ScheduledFuture> mImmediatelyDispatchedRunningRequests =
            new ConcurrentHashMap<DownloadRequest, ScheduledFuture>();

    /**
     * Observers called on every enableSecondaryDownloads call. The copy-on-write set lets that
     * loop run without a lock while other threads add or remove listeners.
     */
    public final Set<GlobalEventListener> mListeners = new CopyOnWriteArraySet<GlobalEventListener>();

    /**
     * Monitor that guards dispatch and both running-request maps as one unit, so the size check
     * and put in updateRunningRequests cannot interleave with a completion or a cancel. Where the
     * queue's own monitor is also needed, this one is taken first.
     */
    public final Object mRunningRequestsLock = new Object();

    /**
     * Minimum time between bandwidth log lines written by the completion listener. The stopwatch
     * below measures time since the last line on the Android ticker and is guarded by its own
     * monitor.
     */
    public final TimeSpan mLogInterval;
    public final Stopwatch mStopwatch;

    /**
     * Whether or not to dispatch a {@link DownloadRequest} immediately upon receiving the request from a client.
     */
    public final boolean mAllowImmediateDownloads;

    /**
     * Function object that consumes an argument and produces no return value.
     */
    public interface VoidFunction <T> {
        /**
         * Receives a request whose running future was just cancelled. andReenqueue and andNotify
         * are the two behaviours passed to cancelRunningAuxiliaryRequests.
         */
        public void apply(T someObject);
    }

    /**
     * Puts a cancelled request back into the queue.
     */
    public final VoidFunction<DownloadRequest> andReenqueue = new VoidFunction<DownloadRequest>() {
        @Override
        public void apply(final DownloadRequest cancelledRequest) {
            // Passing false forces the queue path even when immediate downloads are allowed, and
            // that path re-runs dispatch. This runs while mRunningRequestsLock is held, so the
            // lock taken in updateRunningRequests is a reentrant acquire of the same monitor.
            submitDownloadRequest(cancelledRequest, false);
        }
    };

    /**
     * Notifies the listener of a cancelled request.
     */
    public final VoidFunction<DownloadRequest> andNotify = new VoidFunction<DownloadRequest>() {
        @Override
        public void apply(final DownloadRequest canceledRequest) {
            // Used by cancelAuxiliaryDownloadRequests, so that a cancelled running request is
            // reported to its listener instead of being queued again.
            canceledRequest.getListener().onCancel(canceledRequest);
        }
    };

    /**
     * Builds all collaborators from the DownloadServiceConfig singleton. The callable factory
     * keeps the config and reads its own settings on its first use.
     */
    public PrioritizingDownloadService() {
        // Fields needed to instantiate PrioritizingDownloadService
        DownloadServiceConfig config = DownloadServiceConfig.INSTANCE;

        // Create DownloadServiceStatisticsTracker
        final int bandwidthAverageCount = config.getBandwidthAverageCount();
        // Created first because the throttle and the queue are both built around this same
        // instance.
        DownloadServiceStatisticsTracker downloadServiceStatsTracker = new DownloadServiceStatisticsTracker(bandwidthAverageCount);

        // Create DownloadCallableFactory
        SurgingBufferPool surgingBufferPool = new SurgingBufferPool(2);
        DownloadCallableFactory callableFactory =
                new DownloadCallableFactory(config, surgingBufferPool);

        // Create DownloadThrottle
        final double bgTimeDelayFactor = config.getBackgroundThrottleFactor();
        DownloadThrottle downloadThrottle = new DownloadThrottle(config.mMaxBackgroundThrottleDelay.getValue(), bgTimeDelayFactor, downloadServiceStatsTracker);

        // Create DownloadServiceQueue
        final double liveBufferFill = config.getLivePrimaryBufferFillRatioBeforeSecondaryDownloads();
        // The queue gets the primary-buffer thresholds that gate secondary downloads, plus the
        // shared tracker, so its choices can depend on buffer and bandwidth state.
        DownloadServiceQueue downloadServiceQueue =
                new DownloadServiceQueue(config.mPrimaryBufferBeforeSecondaryDownloads.getValue(),
                                         (float) liveBufferFill,
                                         downloadServiceStatsTracker);

        // Create TimeoutScheduledExecutor
        TimeoutScheduledExecutor executor = new TimeoutScheduledExecutor(
                "DLService",
                config.getDownloadServiceTheadPoolSize(),
                config.mDownloadServiceThreadPoolCoreThreadKeepAliveTime.getValue().getTotalMilliseconds(),
                config.mDownloadServiceTimeoutSweepCadence.getValue().getTotalMilliseconds());

        final TimeSpan logInterval = config.mBandwidthLogTimeIntervalSeconds.getValue();
        final Ticker ticker = Tickers.ANDROID_TICKER;
        final boolean allowImmediateDownloads = config.mAllowImmediateDownloads.getValue();

        // Only queued requests count against this limit; immediately dispatched ones are tracked
        // in a separate map.
        final int downloadServiceMaxConcurrentDownloads =
                config.getDownloadServiceMaxConcurrentDownloads();

        mCallableFactory = Preconditions.checkNotNull(callableFactory, "callableFactory");
        mDownloadThrottle = Preconditions.checkNotNull(downloadThrottle, "downloadThrottle");
        mDownloadServiceStatsTracker = Preconditions.checkNotNull(downloadServiceStatsTracker, "downloadStatisticsTracker");
        mQueuedRequests = Preconditions.checkNotNull(downloadServiceQueue, "downloadServiceQueue");
        mLogInterval = Preconditions.checkNotNull(logInterval, "logInterval");
        mScheduler = Preconditions.checkNotNull(executor, "scheduledExecutor");
        // Created unstarted; the first completed download starts it.
        mStopwatch = Stopwatch.createUnstarted(ticker);

        mAllowImmediateDownloads = allowImmediateDownloads;

        mDownloadServiceMaxConcurrentDownloads = downloadServiceMaxConcurrentDownloads;
    }

    @Override
    public void setMaxPrimaryContentBufferInNanos(final long maxPrimaryContentBufferLengthInNanoseconds) {
        // Only records the value; unlike updatePrimaryContentBufferInNanos, this does not re-run
        // dispatch.
        mDownloadServiceStatsTracker.mMaxPrimaryContentBufferLengthInNanoseconds = maxPrimaryContentBufferLengthInNanoseconds;
    }

    @Override
    public void updatePrimaryContentBufferInNanos(final long currentPrimaryContentBufferLengthInNanoseconds) {
        mDownloadServiceStatsTracker.mCurrentPrimaryContentBufferLengthInNanoseconds = currentPrimaryContentBufferLengthInNanoseconds;
        // The queue was built around this same tracker, so a new buffer level can change what
        // dequeue hands out, and dispatch runs again to act on it.
        updateRunningRequests();
    }

    @Override
    public BandwidthStatistics getBandwidthStatistics() {
        // Returns the tracker's current statistics, which each completed download refreshes
        // through updateBandwidthStatistics.
        return mDownloadServiceStatsTracker.mCurrentBandwidthStatistics;
    }

    @Override
    public void submitDownloadRequest(final DownloadRequest downloadRequest, final boolean prioritize) {
        // Skipping the queue needs both the config switch and the caller's prioritize flag;
        // otherwise a prioritized request is queued like any other.
        if (mAllowImmediateDownloads && prioritize) {
            // Dispatch immediate without any queuing
            synchronized (mRunningRequestsLock) {
                DownloadCallable callable = mCallableFactory.newDownloadCallable(mCallbackInvoker, downloadRequest);
                downloadRequest.getPriority().getApprxSizeBytes();
                // Scheduled with zero delay and stored under the lock before the completion
                // listener can look for it, since that listener takes the same lock. This map is
                // never counted by updateRunningRequests, so these downloads can push the total in
                // flight above mDownloadServiceMaxConcurrentDownloads.
                mImmediatelyDispatchedRunningRequests.put(downloadRequest, mScheduler.schedule(callable, 0, TimeUnit.MILLISECONDS));
            }
        } else {
            // Enqueue onto priority queue as usual
            synchronized (mQueuedRequests.mQueuedRequests) {
                final DownloadRequestPriority priority = downloadRequest.getPriority();
                // Keyed by the tier of the priority at enqueue time. That priority is saved on the
                // request so cancelDownloadRequest removes it from the same tier even if
                // getPriority later returns something else.
                mQueuedRequests.mQueuedRequests.put(priority.mTier, downloadRequest);
                downloadRequest.setEnqueuePriority(priority);
            }
            // Called after leaving the queue monitor, so dispatch takes mRunningRequestsLock
            // without holding the queue lock.
            updateRunningRequests();
        }
    }

    /**
     * Fills free concurrency slots from the queue. Example: with a limit of 3, one download
     * running and five queued, the loop schedules two and stops at size 3. With five running it
     * does nothing. A null from dequeue ends the loop early, and the free slots wait for the next
     * call.
     */
    public final void updateRunningRequests() {
        synchronized (mRunningRequestsLock) {
            while(mConcurrencyLimitedRunningRequests.size() < mDownloadServiceMaxConcurrentDownloads) {
                DownloadRequest downloadRequest = mQueuedRequests.dequeue();

                if (downloadRequest == null) {
                    break;
                }

                // Both factory calls in this class run under mRunningRequestsLock, which
                // serializes the factory's one-time config caching.
                DownloadCallable callable = mCallableFactory.newDownloadCallable(mCallbackInvoker, downloadRequest);
                downloadRequest.getPriority().getApprxSizeBytes();
                // The put happens under the lock, so a download that finishes very quickly still
                // finds its entry when the completion listener removes it.
                mConcurrencyLimitedRunningRequests.put(downloadRequest, mScheduler.schedule(callable, 0, TimeUnit.MILLISECONDS));
            }
        }
    }

    @Override
    public void cancelDownloadRequest(final DownloadRequest request) {
        // Running downloads are interrupted through cancel(true), which returns false if the task
        // has already finished; then no onCancel is sent. A request that is not running is removed
        // from the queue under its recorded enqueue tier. onCancel is called outside the locks,
        // and only when something was actually cancelled or removed.
        boolean removed;
        synchronized (mRunningRequestsLock) {
            Future future = mConcurrencyLimitedRunningRequests.remove(request);
            
            Future immediatelyDispatchedFuture = mImmediatelyDispatchedRunningRequests.remove(request);
            // Prefers the concurrency-limited entry, but both maps have been cleared of the
            // request either way.
            future = future == null ? immediatelyDispatchedFuture : future;

            if (future != null) {
                removed = future.cancel(true);
            } else {
                synchronized (mQueuedRequests.mQueuedRequests) {
                    removed = mQueuedRequests.mQueuedRequests.remove(request.getEnqueuePriority().mTier, request);
                }
            }
        }

        if (removed) {
            request.getListener().onCancel(request);
        }
    }

    @Override
    public void restrictBackgroundDownloads(final boolean restrict) {
        // Stored on the queue. Running downloads are not cancelled here, and dispatch runs again
        // so the new setting applies from the next dequeue.
        mQueuedRequests.mRestrictBackgroundDownloads = restrict;
        updateRunningRequests();
    }

    @Override
    public Collection<DownloadRequest> enableSecondaryDownloads(final boolean areEnabled, final boolean userInitiated) {
        final Collection<DownloadRequest> canceledDownloads = new ArrayList<>();

        // Set before the cancel below, so the re-enqueue and the dispatch it triggers already run
        // with the new value.
        mQueuedRequests.mEnableSecondaryDownloads = areEnabled;

        // Enabling only changes the flag. Disabling also cancels running AUXILIARY downloads and
        // puts them back on the queue instead of notifying their listeners. Only requests whose
        // cancel succeeded are returned.
        if (!areEnabled) {
            DLog.logf("Disabling secondary requests, checking for running requests to cancel...");

            // Cancel any running requests that are now disabled
            canceledDownloads.addAll(cancelRunningAuxiliaryRequests(andReenqueue));
        }
        // Either way what dequeue may hand out has changed, so dispatch is re-run.
        updateRunningRequests();

        // Listeners are told after dispatch has run again, including for calls that leave the
        // state unchanged.
        for (final GlobalEventListener listener : mListeners) {
            listener.onSecondaryDownloadsEnabledStateChange(areEnabled, userInitiated);
        }

        return canceledDownloads;
    }


    @Override
    public Collection<DownloadRequest> cancelAuxiliaryDownloadRequests() {
        final Collection<DownloadRequest> canceledDownloads = new ArrayList<>();

        // Both steps run under mRunningRequestsLock, so no AUXILIARY request can be dispatched
        // between emptying the queue tier and cancelling running ones. Queued requests get
        // onCancel here but are not returned; only running downloads whose cancel succeeded are
        // returned, notified through andNotify.
        synchronized (mRunningRequestsLock) {
            final PriorityTier tier = PriorityTier.AUXILIARY;
            Preconditions.checkNotNull(tier, "priorityTier");
            final Collection<DownloadRequest> cancelledRequestedPlanned;
            synchronized (mQueuedRequests.mQueuedRequests) {
                // removeAll takes the whole tier out in one step under the queue monitor.
                cancelledRequestedPlanned = mQueuedRequests.mQueuedRequests.removeAll(tier);
            }
            for (final DownloadRequest request : cancelledRequestedPlanned) {
                DLog.logf("Cancelling AUXILIARY request %s", request.getUrl());
                request.getListener().onCancel(request);
            }

            canceledDownloads.addAll(cancelRunningAuxiliaryRequests(andNotify));
        }

        return canceledDownloads;
    }

    /**
     * Scans only the concurrency-limited map, so immediately dispatched downloads are never
     * cancelled here. Each AUXILIARY entry, judged by its current priority, is removed whether or
     * not cancel succeeds. A download that already finished fails cancel and is neither passed to
     * the callback nor returned.
     */
    public final Collection<DownloadRequest> cancelRunningAuxiliaryRequests(final VoidFunction<DownloadRequest> onCancelEnqueue) {
        final Collection<DownloadRequest> canceledDownloads = new ArrayList<>();

        synchronized (mRunningRequestsLock) {
            // The iterator of ConcurrentHashMap tolerates the remove inside the loop without
            // throwing ConcurrentModificationException.
            final Iterator<DownloadRequest> runningIterator = mConcurrencyLimitedRunningRequests.keySet().iterator();
            while (runningIterator.hasNext()) {
                final DownloadRequest request = runningIterator.next();
                final PriorityTier priorityTier = request.getPriority().mTier;
                if (priorityTier == PriorityTier.AUXILIARY) {
                    final Future future = mConcurrencyLimitedRunningRequests.remove(request);
                    DLog.logf("Cancelling %s download request for %s", priorityTier, request.getUrl());
                    if (future != null && future.cancel(true)) {
                        // With andReenqueue this re-enters submitDownloadRequest and
                        // updateRunningRequests while the lock is held, which can start a queued
                        // request in the slot just freed.
                        onCancelEnqueue.apply(request);
                        canceledDownloads.add(request);
                    }
                }
            }
        }
        return canceledDownloads;
    }

    public final DownloadCompletedListener mCallbackInvoker = new DownloadCompletedListener() {
        @Override
        public void onDownloadComplete(final DownloadRequest downloadRequest, final DownloadStatistics downloadStatistics) {
            final Future task;
            final DownloadListener downloadListener;

            downloadListener = downloadRequest.getListener();

            synchronized (mRunningRequestsLock) {
                final ScheduledFuture futureFromMainQueue = mConcurrencyLimitedRunningRequests.remove(downloadRequest);
                final ScheduledFuture futureFromNewThread = mImmediatelyDispatchedRunningRequests.remove(downloadRequest);

                // Null means a cancel path already removed the entry, so no listener is called
                // below.
                task = futureFromMainQueue == null ? futureFromNewThread : futureFromMainQueue;
                mDownloadServiceStatsTracker.updateBandwidthStatistics(downloadStatistics);
                // Statistics are updated before dispatch, so the queue, which shares the tracker,
                // works from the newest bandwidth figure.
                updateRunningRequests();

                // Log the observed bandwidth at most once per log interval
                synchronized (mStopwatch) {
                    // Example with a 10 s interval: a completion at 0 s starts the stopwatch
                    // without logging, one at 4 s does nothing, and one at 12 s logs and restarts
                    // it, so the next line needs another 10 s.
                    if (mStopwatch.isRunning()) {
                        if (mStopwatch.elapsed(TimeUnit.MILLISECONDS) > mLogInterval.getTotalMilliseconds()) {
                            DLog.logf("Application Bandwidth Observation: %s", mDownloadServiceStatsTracker.mCurrentBandwidthStatistics);
                            mStopwatch.reset();
                            mStopwatch.start();
                        }
                    } else {
                        mStopwatch.start();
                    }

                }
            }
            if (task != null) {
                try {
                    // This line is here to throw ExecutionException/CancellationException
                    // in place of other downloadListener interface's methods.
                    task.get();
                    downloadListener.onSuccess(downloadRequest, downloadStatistics);
                } catch (final ExecutionException ex) {
                    // If castTo yields null, for example for a cause that is not an Exception,
                    // firstNonNull reports the ExecutionException itself, so onFailure never gets
                    // null.
                    final Exception exception = CastUtils.castTo(ex.getCause(), Exception.class);
                    final Exception nonNullException = MoreObjects.firstNonNull(exception, ex);
                    downloadListener.onFailure(downloadRequest, nonNullException, downloadStatistics);
                } catch (final InterruptedException ex) {
                    // An interrupt while waiting on get() is reported as a failure of this
                    // download.
                    downloadListener.onFailure(downloadRequest, ex, downloadStatistics);
                } catch (final CancellationException cancelEx) {
                    // If we reached here, it means "we" cancelled the task so
                    // we won't notify the listener as they should have been
                    // informed already.
                }
            }
        }
    };

    /**
     * Factory to create {@link DownloadCallable}s to download {@link DownloadRequest}s.
     *
     */
    public static class DownloadCallableFactory {

        public final DownloadServiceConfig mConfig;
        public final SurgingBufferPool mSurgingBufferPool;

        /**
         * Set once the fields below are loaded. Later config changes are not seen by this factory.
         */
        public boolean mAreConfigsCached = false;
        public boolean mShouldUseThrottledMeteringInputStream;
        public TimeSpan mThrottledMeteringInputStreamTimeThreshold;
        public boolean mFailOnContentLengthMismatch;
        public boolean mShouldPingServerAfterDownloadFailure;
        public String mPingUrl;
        public boolean mSocketTaggingEnabled;
        public String mUserAgent;
        public int mConnectTimeoutMillis;
        public int mReadTimeoutMillis;
        public boolean mIsEnabledDTIDInQueryParameter;
        public boolean mRequestGzipCompression;
        public boolean mIsHttpResponseCacheEnabled;
        public TimeSpan mHttpResponseCacheMaxAge;
        public boolean mAreRequestTimeoutsStrictlyEnforced;


        public DownloadCallableFactory(final DownloadServiceConfig config,
                final SurgingBufferPool surgingBufferPool) {
            mConfig = Preconditions.checkNotNull(config, "config");
            mSurgingBufferPool = Preconditions.checkNotNull(surgingBufferPool, "surgingBufferPool");
        }

        /**
         * Loads config on the first call, then picks a shared client from OkHttpClientFactory by
         * the request's redirect setting. With a client it builds DownloadCallableV2; otherwise it
         * builds DownloadCallableV1, whose connection opener gets the cached connect and read
         * timeouts that the OkHttp path does not pass.
         */
        public DownloadCallable newDownloadCallable(final DownloadCompletedListener callback,
                                                    final DownloadRequest downloadRequest) {

            if (!mAreConfigsCached) {
                // Configuration values are read once and cached for all later callables
                mSocketTaggingEnabled = Knobs.get("aiv_socket_tag_enabled", false) || mConfig.mIsSocketTaggingEnabled.getValue();
                mShouldUseThrottledMeteringInputStream = mConfig.mShouldUseThrottledMeteringInputStream.getValue();
                mThrottledMeteringInputStreamTimeThreshold = mConfig.mThrottledMeteringInputStreamTimeThreshold.getValue();
                mFailOnContentLengthMismatch = mConfig.mFailOnContentLengthMismatch.getValue();
                mShouldPingServerAfterDownloadFailure = mConfig.mPingServerAfterDownloadFailure.getValue();
                mPingUrl = mConfig.mPingUrl.getValue();
                mUserAgent = mConfig.mHttpUserAgent.getValue();
                mConnectTimeoutMillis = mConfig.getHttpConnectionTimeoutMilliseconds();
                mReadTimeoutMillis = mConfig.getHttpSocketTimeoutMilliseconds();
                mIsEnabledDTIDInQueryParameter = mConfig.mEnableDTIDInQueryParameters.getValue();
                mRequestGzipCompression = mConfig.mShouldRequestGzipCompression.getValue();
                mIsHttpResponseCacheEnabled = mConfig.isHttpResponseCacheEnabled();
                mHttpResponseCacheMaxAge = mConfig.mHttpResponseCacheMaxAge.getValue();
                mAreRequestTimeoutsStrictlyEnforced = mConfig.mAreRequestTimeoutsStrictlyEnforced.getValue();
                mAreConfigsCached = true;
            }

            final OkHttpClientFactory clientFactory = OkHttpClientFactory.INSTANCE;
            final OkHttpClient client;

            // Requests that disallow redirects get the factory's separate no-redirect client,
            // which may be null independently of the other.
            if (downloadRequest.shouldAllowHttpRedirects()) {
                client = clientFactory.mClient;
            } else {
                client = clientFactory.mNoRedirectClient;
            }

            // Use OkHttp when a client is available, otherwise fall back to a plain connection
            if (client != null) {
                // The requester carries the user agent, DTID and gzip settings; the other cached
                // values go to the callable itself.
                final DownloadCallableV2.OkHttpRequester okHttpRequester = new DownloadCallableV2.OkHttpRequester(client, mUserAgent, mIsEnabledDTIDInQueryParameter, mRequestGzipCompression);

                return new DownloadCallableV2(okHttpRequester,
                                              NetworkConnectionManager.SingletonHolder.sInstance,
                                              callback,
                                              downloadRequest,
                                              new DownloadStatistics.DownloadStatisticsBuilder(),
                                              Tickers.ANDROID_TICKER,
                                              mSurgingBufferPool,
                                              mSocketTaggingEnabled,
                                              mShouldUseThrottledMeteringInputStream,
                                              mThrottledMeteringInputStreamTimeThreshold,
                                              mFailOnContentLengthMismatch,
                                              mShouldPingServerAfterDownloadFailure,
                                              mPingUrl,
                                              mIsHttpResponseCacheEnabled,
                                              mHttpResponseCacheMaxAge,
                                              mAreRequestTimeoutsStrictlyEnforced);
            } else {
                final DownloadCallableV1.ConnectionOpener connectionOpener = new DownloadCallableV1.ConnectionOpener(mUserAgent,
                                                                                mConnectTimeoutMillis,
                                                                                mReadTimeoutMillis,
                                                                                mIsEnabledDTIDInQueryParameter,
                                                                                mRequestGzipCompression);

                return new DownloadCallableV1(connectionOpener,
                                              NetworkConnectionManager.SingletonHolder.sInstance,
                                              callback,
                                              downloadRequest,
                                              new DownloadStatistics.DownloadStatisticsBuilder(),
                                              Tickers.ANDROID_TICKER,
                                              mSurgingBufferPool,
                                              mSocketTaggingEnabled,
                                              mShouldUseThrottledMeteringInputStream,
                                              mThrottledMeteringInputStreamTimeThreshold,
                                              mFailOnContentLengthMismatch,
                                              mShouldPingServerAfterDownloadFailure,
                                              mPingUrl,
                                              mIsHttpResponseCacheEnabled,
                                              mHttpResponseCacheMaxAge,
                                              mAreRequestTimeoutsStrictlyEnforced);
            }
        }
    }

    /**
     * The holder for (initialization-on-demand).
     */
    public static final class SingletonHolder {
        /**
         * Class initialization runs the constructor once, on first access to INSTANCE, and reads
         * DownloadServiceConfig at that moment.
         */
        public static final PrioritizingDownloadService INSTANCE = new PrioritizingDownloadService();
    }
}
