/*
 * Downloads Smooth Streaming fragments several at a time and feeds each outcome back into bitrate
 * selection, buffer tracking and the content URL selector. start() creates the single-thread
 * callback executor and the bandwidth aggregator, then updateActiveRequests() walks the stream
 * state's next URIs and opens one tracker per chunk index until the concurrency limit is reached.
 * Each success frees a slot and triggers the next request, while failures and seeks cancel
 * trackers for later chunks. The map of trackers is the lock for request bookkeeping, and the
 * bitrate selector's mutex guards the bandwidth, buffer and quality values shared with
 * getDownloadParameters(). Callbacks to the stream state and listener are posted to the executor,
 * so after stop() they are rejected and only logged.
 */
package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.downloading.ContentAccessorBase;
import com.amazon.avod.content.downloading.DownloadEventsListener;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.quality.ComponentizedStreamingBitrateSelector;
import com.amazon.avod.content.smoothstream.quality.FragmentDownloadParameters;
import com.amazon.avod.content.smoothstream.quality.StreamingState;
import com.amazon.avod.content.smoothstream.streamstate.StreamDownloaderState;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.DownloadType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.util.IntRollingStatisticsAggregator;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * This class downloads Smooth Streaming fragments ensuring quality measurements are taken.
 *
 * Successful downloads are always pushed to the stream state to allow downloads accounting to proceed.
 * Failed downloads are reported to the content URL selector.
 */
public class SmoothStreamingConcurrentFragmentDownloader implements ConcurrentFragmentDownloader {

    /**
     * Interval between download summary logs.
     */
    public final TimeSpan mLogInterval;

    /**
     * Measures time since the last summary log; start() resets and starts it, and
     * notifyDownloadSuccess() restarts it after each log while holding it as the lock for the
     * per-interval counter.
     */
    public final Stopwatch mLogTimer = Stopwatch.createUnstarted(Tickers.ANDROID_TICKER);

    /**
     * In-flight trackers keyed by chunk index, so each chunk has at most one tracker; its size
     * against mNumConcurrentDownloads sets the free slots, and the map itself is the monitor for
     * every read and write of it.
     */
    public final Map<Integer, DownloadServiceDownloadTracker> mUriRequestMap = new HashMap<Integer, DownloadServiceDownloadTracker>();

    @Nonnull
    public final ContentUrlSelector mContentUrlSelector;

    /**
     * Not set by the constructor; it must be assigned before start(), because start() calls
     * updateActiveRequests(), which reads it.
     */
    @Nonnull
    public StreamDownloaderState mStreamState;

    /**
     * Passed to the rolling aggregator in start(), so the bandwidth average restarts empty on each
     * start.
     */
    public final int mBandwidthAverageWindowSize;

    @Nonnull
    public ComponentizedStreamingBitrateSelector mBitrateSelector;

    /**
     * Created in start(); updateBandwidth() and getBandwidthBps() rely on it, so neither may run
     * before start().
     */
    @Nonnull
    public IntRollingStatisticsAggregator mBandwidthSampleAggregator;

    /**
     * Flipped only by compareAndSet in start() and stop(); while false, updateActiveRequests()
     * issues nothing.
     */
    @Nonnull
    public final AtomicBoolean mIsRunning = new AtomicBoolean(false);

    @Nonnull
    public DownloadEventsListener mEventsListener;

    @Nonnull
    public StreamIndex mStreamIndex;

    /**
     * Successes since the last summary log, guarded by mLogTimer and set back to zero after each
     * log.
     */
    public int mCompletedDownloadsInLogInterval = 0;

    /**
     * Single-thread executor built in start() and shut down in stop(); listener and stream-state
     * callbacks posted here run one at a time, off the calling thread.
     */
    public ScheduledExecutorService mScheduledExecutor;

    public DownloadTrackerFactory mHandlerFactory;
    public long mFragmentsDownloadCompleted = 0L;
    public long mFragmentsDownloadError = 0L;

    @Nonnull
    public final int mNumConcurrentDownloads;
    public ContentSessionContext mContext;

    /**
     * Only reads configuration and stores collaborators; the stream state, bitrate selector,
     * listener, stream index and context are assigned elsewhere before start().
     */
    public SmoothStreamingConcurrentFragmentDownloader(@Nonnull final DownloadTrackerFactory handlerFactory,
                                                       @Nonnull final ContentUrlSelector contentUrlSelector,
                                                       @Nonnull final SmoothStreamingPlaybackConfig config) {

        this.mHandlerFactory = handlerFactory;
        this.mContentUrlSelector = contentUrlSelector;

        this.mBandwidthAverageWindowSize = config.getBandwidthAverageCount();
        this.mNumConcurrentDownloads = config.getConcurrentDownloadTaskNumberOfRequests();
        this.mLogInterval = config.mLogFragmentInfoAfterTime.getValue();
    }

    @Override
    public void dispose() {
        // Reads the field once so the null check and the teardown act on the same factory; the
        // second and later calls find it null and only warn.
        final DownloadTrackerFactory handlerFactory = mHandlerFactory;
        if (handlerFactory != null) {
            handlerFactory.mIsTerminated = true;
            handlerFactory.mBufferPool = null;
            handlerFactory.mValidator = null;
            mHandlerFactory = null;
        } else {
            DLog.warnf("dispose() is called more than once!");
        }
    }

    @Override
    public boolean hasUpdatesForContentView() {
        return mFragmentsDownloadCompleted > 0;
    }

    @Override
    public boolean hasDownloadErrors() {
        return mFragmentsDownloadError > 0;
    }

    /**
     * Resets downloads after the stream position changed.
     */
    @Override
    public void onStreamPositionChanged() {
        // Reports an empty buffer with the seeking flag set before the selector is put into
        // SEEKING, so quality choice treats the new position as unbuffered.
        updateBufferSize(0, true);
        final ComponentizedStreamingBitrateSelector bitrateSelector = mBitrateSelector;
        synchronized (bitrateSelector.mMutex) {
            bitrateSelector.mStreamState = StreamingState.SEEKING;
        }

        // A null argument maps to Integer.MIN_VALUE, so every in-flight tracker is cancelled
        // before requests restart from the new position.
        cancelRequestsAfter(null);
        updateActiveRequests();
    }

    @Override
    public void onStreamStateChanged() {
        // Refills only when nothing is in flight; otherwise the next success already calls
        // updateActiveRequests().
        synchronized (mUriRequestMap) {
            if (mUriRequestMap.isEmpty()) {
                updateActiveRequests();
            }
        }
    }

    @Override
    public void onDownloadProgress(@Nonnull final SmoothStreamingURI ssUri,
                                   final long downloadStarted,
                                   final int numberOfTries,
                                   @Nonnull final DownloadStatistics downloadStatistics,
                                   final long presentaionTimeInNanos) {
        // Ignored
    }

    @Override
    public void onSuccess(@Nonnull final SmoothStreamingURI uri,
                          final long downloadStarted,
                          @Nonnull final ContentUrl manifestUrl,
                          final int retryCount,
                          final long presentaionTimeInNanos,
                          @Nonnull final DownloadStatistics downloadStatistics) {

        // The bandwidth sample comes from mBandwidthBps, while onFailure() samples mThroughputBps
        // instead.
        updateBandwidth((int) downloadStatistics.mBandwidthBps);
        notifyDownloadSuccess(uri, downloadStarted);
        try {
            // The listener must be a ContentAccessorBase, because the cast runs on the executor
            // thread for every success.
            mScheduledExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ((ContentAccessorBase) mEventsListener).onFragmentDownloadFinished(manifestUrl, uri, downloadStatistics, retryCount);
                }
            });
        } catch (final RejectedExecutionException e) {
            DLog.logf("Executor was terminated but we are still trying call onFragmentDownloadFinished. Callback will not be called.");
        }
    }

    @Override
    public void onFailure(@Nonnull final SmoothStreamingURI ssUri,
                          final long startTransferTimeInNanos,
                          @Nonnull final ContentUrl contentUrl,
                          @Nonnull final ContentException exception,
                          final int originalRetries,
                          @Nonnull final DownloadStatistics downloadStatistics) {
        Preconditions.checkNotNull(downloadStatistics, "downloadStatistics");

        mFragmentsDownloadError++;

        // The cast to int keeps only the low 32 bits, so a throughput above Integer.MAX_VALUE
        // becomes a wrong sample.
        updateBandwidth((int) downloadStatistics.mThroughputBps);
        final long duration = mStreamState.getDurationAfterPositionInNanos(mContext.mState.mPlayPositionInNanoseconds);
        updateBufferSize(duration, false);

        // The selector gets the failed fragment's presentation time and the retry count so it can
        // decide about the content URL.
        mContentUrlSelector.notifyDownloadFailure(exception, contentUrl, originalRetries, ssUri.getPresentationTimeInNanos(),
                                                  false,
                                                  null,
                                                  downloadStatistics, DownloadType.FRAGMENT);

        DLog.warnf("Download for %s failed with error %s (try number %d)",
                ssUri, exception, originalRetries);

        mEventsListener.onDownloadError(contentUrl, ssUri, exception, originalRetries, downloadStatistics.mUnformattedHeaders);
        // Cancels only trackers with a larger chunk index than the failed one; no new requests are
        // issued here, so refilling waits for a success or for onStreamStateChanged() to find the
        // map empty.
        cancelRequestsAfter(ssUri);
    }

    /**
     * Download the specified {@link SmoothStreamingURI} in case it is not already being downloaded
     * Also used to set up initial request and track request.
     */
    public final void updateActiveRequests() {
        // Capacity is checked first so that a full request pool never asks the stream state for a
        // next URI.
        if (!mIsRunning.get() || !hasAdditionalCapacity()) {
            return;
        }

        SmoothStreamingURI nextUri = mStreamState.getNextRequest();

        // A null next request means nothing more is wanted, so the buffer is reported full and the
        // loop below does no work.
        if (null == nextUri) {
            mEventsListener.onBufferFilled();
        }

        synchronized (mUriRequestMap) {
            // Walks the URI chain from the first wanted fragment and stops at the first URI the
            // stream state rejects or when all slots are taken.
            while (null != nextUri && hasAdditionalCapacity() && mStreamState.shouldDownloadUri(nextUri)) {

                if (!mStreamState.isUriDownloaded(nextUri)) {
                    // Check that we are not actually downloading it...
                    boolean isDownloading;
                    // This nested lock re-enters the monitor the loop already holds, so the check
                    // and the put below cannot interleave with other threads.
                    synchronized (mUriRequestMap) {
                        isDownloading = mUriRequestMap.containsKey(nextUri.getChunkIndex());
                    }

                    if (!isDownloading) {
                        final DownloadServiceDownloadTracker tracker = mHandlerFactory.newDownloadTracker(
                                mContext, this, mScheduledExecutor, 705032704L);
                        // Registered before download() starts, so the slot is counted at once and
                        // the success path can remove it by chunk index.
                        mUriRequestMap.put(nextUri.getChunkIndex(), tracker);

                        tracker.download(nextUri, false);
                    }
                }
                // Moves on even when a URI was skipped as downloaded or in flight, so gaps further
                // along the chain still get filled.
                nextUri = nextUri.getNextURI();
            }
        }
    }

    @Nonnull
    @Override
    public ContentUrl getManifestUrl() {
        return mContentUrlSelector.getCurrentContentUrl();
    }

    @Override
    public int getBandwidthBps() {
        // Mean of the last mBandwidthAverageWindowSize samples, fed from both successes and
        // failures.
        return mBandwidthSampleAggregator.getAverage();
    }

    /**
     * Notify the handler of successful downloads.
     *
     * Successful fragment downloads are routed to the stream state, while failures go to the content URL selector
     *
     * @param uri The fragment uri that successfully downloaded
     * @param downloadStarted when the download started
     */
    @Override
    public void notifyDownloadSuccess(@Nonnull final SmoothStreamingURI uri, final long downloadStarted) {
        // The buffer size is the stream duration held after the current play position, recomputed
        // on every success.
        final long duration = mStreamState.getDurationAfterPositionInNanos(mContext.mState.mPlayPositionInNanoseconds);
        updateBufferSize(duration, false);
        mContentUrlSelector.notifyDownloadSuccess(null);
        synchronized (mLogTimer) {
            mCompletedDownloadsInLogInterval++;

            // Whole seconds, truncated; with a 30-second interval, a success after 31 s logs and
            // resets, while one after 30.9 s reads 30 and does not log.
            long timeInSeconds = mLogTimer.elapsed(TimeUnit.SECONDS);
            if (timeInSeconds > mLogInterval.getTotalSeconds()) {
                DLog.logf("Downloaded %s (%d fragments downloaded in last %d seconds).", uri, mCompletedDownloadsInLogInterval, timeInSeconds);
                DLog.logf("Average %s specific bandwidth bps: %d", uri.mStream.getType(), getBandwidthBps());
                mLogTimer.reset();
                mLogTimer.start();
                mCompletedDownloadsInLogInterval = 0;
            }
        }

        try {
            // The stream state learns of the download on the executor thread, so getNextRequest()
            // can run before it is marked downloaded.
            mScheduledExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mStreamState.onSuccessfulDownload(uri);
                }
            });
        } catch (final RejectedExecutionException e) {
            DLog.logf("Executor was terminated but we are still trying call onSuccessfulDownload. Callback will not be called.");
        }

        mFragmentsDownloadCompleted++;
        // Freeing the slot and refilling under one lock keeps another thread from taking the freed
        // slot in between.
        synchronized (mUriRequestMap) {
            mUriRequestMap.remove(uri.getChunkIndex());
            updateActiveRequests();
        }
    }

    public final boolean hasAdditionalCapacity() {
        synchronized (mUriRequestMap) {
            // For example, with 3 allowed downloads and 3 entries this returns false.
            return mUriRequestMap.size() < mNumConcurrentDownloads;
        }
    }

    /**
     * For example, with keys 5, 6 and 7 and a URI of chunk 5, trackers 6 and 7 are removed and
     * cancelled and 5 stays; a null URI removes all of them.
     */
    public final void cancelRequestsAfter(final SmoothStreamingURI nextUri) {
        final int index = (null != nextUri) ? nextUri.getChunkIndex() : Integer.MIN_VALUE;
        final List<DownloadServiceDownloadTracker> outdatedTrackers = new ArrayList<>();

        synchronized (mUriRequestMap) {
            final Iterator<Map.Entry<Integer, DownloadServiceDownloadTracker>> mapIterator = mUriRequestMap.entrySet().iterator();
            while (mapIterator.hasNext()) {
                final Map.Entry<Integer, DownloadServiceDownloadTracker> currentEntry = mapIterator.next();
                if (currentEntry.getKey() > index) {
                    outdatedTrackers.add(currentEntry.getValue());
                    mapIterator.remove();
                }
            }
        }

        // Trackers are cancelled after the map lock is released, so cancel() never runs while the
        // request map is held.
        for (final DownloadServiceDownloadTracker tracker : outdatedTrackers) {
            tracker.cancel();
        }
    }

    @Override
    public void start() {
        // The timer, executor and aggregator are created before updateActiveRequests(), because
        // the success and parameter callbacks use all three.
        Preconditions.checkState(mIsRunning.compareAndSet(false, true), "Can't call start() twice in a row!");

        mLogTimer.reset();
        mLogTimer.start();

        final ScheduledExecutorBuilder builder = ScheduledExecutorBuilder.newBuilderFor(this, "RetryScheduler");
        builder.withFixedThreadPoolSize(1);
        builder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
        mScheduledExecutor = builder.build();

        mBandwidthSampleAggregator = new IntRollingStatisticsAggregator(mBandwidthAverageWindowSize);
        updateActiveRequests();
    }

    @Override
    public void stop() {
        // Clearing the running flag first stops updateActiveRequests() from opening new trackers
        // while the existing ones are cancelled.
        Preconditions.checkState(mIsRunning.compareAndSet(true, false), "Can't call stop() twice in a row!");

        cancelRequestsAfter(null);
        // Queued callbacks are dropped, and later execute() calls throw
        // RejectedExecutionException, which the callers catch and log.
        mScheduledExecutor.shutdownNow();
    }

    public final int updateBandwidth(final int bandwidth) {
        // The average includes the new sample and is copied into the selector under its mutex,
        // where getDownloadParameters() reads it.
        mBandwidthSampleAggregator.addSample(bandwidth);
        final int averageBandwidth = mBandwidthSampleAggregator.getAverage();
        final ComponentizedStreamingBitrateSelector bitrateSelector = mBitrateSelector;
        synchronized (bitrateSelector.mMutex) {
            bitrateSelector.mLastAverageBandwidthBitsPerSecond = averageBandwidth;
        }

        return averageBandwidth;
    }

    public final void updateBufferSize(final long bufferSizeInNanos, final boolean isSeeking) {
        final ComponentizedStreamingBitrateSelector bitrateSelector = mBitrateSelector;
        // The buffer value and the state switch are set under one lock so the selector never sees
        // one without the other.
        synchronized (bitrateSelector.mMutex) {
            bitrateSelector.mBufferedTimeInNanoseconds = bufferSizeInNanos;
            // Leave the seeking state once enough has been buffered
            if (bufferSizeInNanos > bitrateSelector.mSeekingBufferTresholdInNanoseconds) {
                // Sets NORMAL whatever the state was; for example, with a 2-second threshold a
                // 2.5-second buffer leaves SEEKING, while 2 seconds exactly does not.
                bitrateSelector.mStreamState = StreamingState.NORMAL;
            }
        }

        // The listener is called after the selector lock is released.
        mEventsListener.onBufferSizeChange(bufferSizeInNanos, mStreamIndex, isSeeking);
    }

    @Override
    public FragmentDownloadParameters getDownloadParameters(@Nonnull final SmoothStreamingURI requestedFragment,
            final int retryCount,
            final long totalDownloadDurationInNanos) {

        final ComponentizedStreamingBitrateSelector bitrateSelector = mBitrateSelector;
        final FragmentDownloadParameters params;
        // All selector reads and the quality update happen under its mutex, so concurrent trackers
        // see a consistent buffer, bandwidth and quality.
        synchronized (bitrateSelector.mMutex) {
            // A fragment without its own quality falls back to the last selected level.
            final QualityLevel requestedQuality = MoreObjects.firstNonNull(requestedFragment.mQuality,
                    bitrateSelector.mSelectedQualityLevel);
            bitrateSelector.mStreamingBitrateSelectionState.set(bitrateSelector.mStream,
                    bitrateSelector.mBufferedTimeInNanoseconds, bitrateSelector.mLastAverageBandwidthBitsPerSecond,
                    requestedQuality, requestedFragment.getChunkIndex(), retryCount, bitrateSelector.mStreamState,
                    FragmentType.DEFAULT);
            // The chosen level is stored back, so it becomes the fallback for the next fragment
            // that has no quality of its own.
            bitrateSelector.mSelectedQualityLevel = bitrateSelector.mSelectionComponent.selectQuality(
                    bitrateSelector.mStreamingBitrateSelectionState, requestedQuality);
            final SmoothStreamingURI selectedFragment =
                    requestedFragment.getSmoothStreamingUriForQuality(bitrateSelector.mSelectedQualityLevel);
            // The timeout is computed from the same selection state and the newly chosen level, so
            // it matches the fragment actually requested.
            final long timeoutInNanos = bitrateSelector.mTimeoutSelector.getFragmentTimeoutDurationInNanos(
                    bitrateSelector.mStreamingBitrateSelectionState, bitrateSelector.mSelectedQualityLevel);
            params = new FragmentDownloadParameters(selectedFragment, timeoutInNanos);
        }

        try {
            // The listener receives the URI rewritten for the selected quality, not the one
            // requested.
            mScheduledExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ((ContentAccessorBase) mEventsListener).onFragmentDownloadRequested(params.mSsUri);
                }
            });
        } catch (final RejectedExecutionException exception) {
            DLog.logf("Executor was terminated but we are still trying call onFragmentDownloadRequested. Callback will not be called.");
        }

        return params;
    }
}
