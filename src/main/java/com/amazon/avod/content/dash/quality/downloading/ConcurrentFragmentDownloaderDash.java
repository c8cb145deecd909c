/*
 * Downloads the fragments of one DASH stream for a heuristics engine. The engine calls back into
 * this class to read buffer, bandwidth and manifest data, with times in units of 100 ns. It then
 * calls startDownload, which settles the quality level, registers a download tracker in a request
 * map and starts it. Tracker callbacks send results to the URL selector, the events listener, the
 * stream state and the engine, mostly through a single-thread scheduled executor. The lifecycle is
 * construct, initialize, start, then stop and dispose; start and stop must alternate, and
 * mIsRunning blocks new downloads and late callbacks once stopped. Both in-flight maps are guarded
 * by the lock on mUriRequestMap, and several calls into the heuristics check that this lock is not
 * held.
 */
package com.amazon.avod.content.dash.quality.downloading;

import com.amazon.avod.connectivity.ConnectionChangeListener;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.downloading.downloadsynchronizer.DownloadSynchronizer;
import com.amazon.avod.content.dash.quality.heuristic.DownloadStatus;
import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsStreamType;
import com.amazon.avod.content.dash.quality.heuristic.MidstreamSwitchingController;
import com.amazon.avod.content.dash.quality.heuristic.StreamBehavior;
import com.amazon.avod.content.downloading.ContentAccessorBase;
import com.amazon.avod.content.downloading.DownloadEventsListener;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.downloading.ConcurrentFragmentDownloader;
import com.amazon.avod.content.smoothstream.downloading.DownloadServiceDownloadTracker;
import com.amazon.avod.content.smoothstream.downloading.DownloadTrackerFactory;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.quality.ComponentizedStreamingBitrateSelector;
import com.amazon.avod.content.smoothstream.quality.FragmentDownloadParameters;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionComponentSet;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;
import com.amazon.avod.content.smoothstream.streamstate.StreamDownloaderState;
import com.amazon.avod.content.smoothstream.streamstate.StreamStateImpl;
import com.amazon.avod.content.smoothstream.streamstate.retentionpolicy.LiveDynamicFrontMargin;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.DownloadType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.internal.DownloadServiceConfig;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDiagnosticEvent;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.pmet.ConnectivityChangeMetrics;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * A thread wrapper for downloading fragments in a multi-thread fashion.
 *
 */
public class ConcurrentFragmentDownloaderDash extends ConnectionChangeListener implements ConcurrentFragmentDownloader, HeuristicsCallbacks {

    /**
     * One second in nanoseconds; fragmentSize divides by it to turn nanoseconds times bytes per
     * second into bytes.
     */
    public static long SECOND_IN_NANOSECOND = TimeUnit.SECONDS.toNanos(1L);

    /**
     * As we can't report we have unlimited of available buffer size, set it to 100 MB.
     */
    public static final long DEFAULT_AVAILABLE_BUFFER_SIZE = DataUnit.MEGABYTES.toBytes(100.0F);

    /**
     * Each get creates a new single-thread scheduled executor, so every start gets a fresh one
     * after stop has shut the previous one down.
     */
    public static final Supplier<ScheduledExecutorService> SCHEDULED_EXECUTOR_SUPPLIER =
        new Supplier<ScheduledExecutorService>() {
            @Override
            public ScheduledExecutorService get() {
                return Executors.newSingleThreadScheduledExecutor();
            }
        };

    /**
     * Works like the supplier above, but for the executor that only reports throughput and latency
     * to the midstream switching controller.
     */
    public static final Supplier<ScheduledExecutorService> MIDSTREAM_SWITCHING_EXECUTOR =
        new Supplier<ScheduledExecutorService>() {
            @Override
            public ScheduledExecutorService get() {
                return Executors.newSingleThreadScheduledExecutor();
            }
        };

    /**
     * Settles the heuristic's quality choice with the other selection components in startDownload,
     * and is bound to the session context in initialize.
     */
    public final StreamingBitrateSelectionComponentSet mBitrateSelectionComponentSet;
    /**
     * Gives the current content URL and receives success and failure reports for audio and video
     * fragments.
     */
    public final ContentUrlSelector mContentUrlSelector;
    /**
     * May be null; reports to it are guarded by null checks and by the heuristics config enabling
     * midstream switching.
     */
    public final MidstreamSwitchingController mMidstreamSwitchingController;

    /**
     * In-progress requests by fragment.
     * <p>
     * Guarded By <code>mUriRequestMap</code>
     */
    public final Map<SmoothStreamingURI, DownloadServiceDownloadTracker> mInitFragmentRequestMap = new HashMap<SmoothStreamingURI, DownloadServiceDownloadTracker>();
    /**
     * In-flight media fragment downloads. Each value's mDownloadHandle is the number returned by
     * startDownload and looked up by cancelDownload. Init fragments live in the other map under
     * the same lock.
     */
    public final Map<SmoothStreamingURI, DownloadServiceDownloadTracker> mUriRequestMap = new HashMap<SmoothStreamingURI, DownloadServiceDownloadTracker>();

    /**
     * This field and the ones down to mHeuristics stay null until initialize runs, so most
     * callbacks require initialize to have been called first.
     */
    public DownloadEventsListener mEventsListener;
    /**
     * Created in start and shut down in stop. It runs the tracker callbacks (it is passed to the
     * tracker factory), the stream state updates after a success, and cancellation reports.
     */
    public ScheduledExecutorService mScheduledExecutor;
    public ScheduledExecutorService mMidstreamSwitchingScheduledExecutor;

    /**
     * Set to null by dispose, which is how a second dispose call is detected.
     */
    public DownloadTrackerFactory  mHandlerFactory;
    public ContentSessionContext mContext;
    public StreamIndex mStreamIndex;
    public StreamDownloaderState mStreamState;
    public Heuristics mHeuristics;
    public final StreamingBitrateSelectionState mStreamingBitrateSelectionState;
    public final SmoothStreamingPlaybackConfig mConfig;
    public final StreamBehavior mStreamBehavior;
    public final DownloadSynchronizer mDownloadSynchronizer;
    /**
     * Lower bound on the download timeout for content cache, download and progressive playback
     * sessions.
     */
    public final long mFixedBitrateDownloadTimeoutInNanos;
    /**
     * How long stop waits for mScheduledExecutor to terminate after shutting it down.
     */
    public final long mShutDownTimeoutMillis;
    /**
     * When true, start resumes and stop pauses the heuristics for this stream.
     */
    public final boolean mShouldNotifyHeuristicsOnDownloaderStateChange;
    /**
     * Minimum interval between the periodic download-count log lines.
     */
    public final TimeSpan mLogFragmentInfoAfterTime;
    /**
     * Supplies native heap figures to availableBufferSize; a non-positive maximum heap size makes
     * it fall back to the default buffer size.
     */
    public final DeviceResources mDeviceResources;
    /**
     * Subtracted from the available native heap in availableBufferSize.
     */
    public final long mReservedMemoryInBytes;
    public final NetworkConnectionManager mNetworkConnectionManager;
    public final ContentManagementEventBus mContentEventDispatcher;
    public final Supplier<ScheduledExecutorService> mScheduledExecutorSupplier;
    public final Supplier<ScheduledExecutorService> mMidstreamSwitchingExecutorSupplier;
    // True when the heuristics have been paused due to loss of network access
    public boolean mHeuristicsPaused;

    // for debugging purpose
    public final Stopwatch mLogTimer;

    /**
     * False before start and after stop. startDownload returns -5 while it is false, and the
     * success and failure callbacks drop their events.
     */
    public final AtomicBoolean mIsRunning = new AtomicBoolean(false);

    // Latest bandwidth sample in bits per second.
    public final AtomicInteger mLastBandwidthSampleBitsPerSecond = new AtomicInteger(0);

    /**
     * Counter of completed download in a logging time interval.
     */
    public int mCompletedDownloadsInLogInterval;

    /**
     * Number of successfully downloaded fragments.
     */
    public long mFragmentsDownloadCompleted;

    /**
     * Number of error downloads.
     */
    public long mFragmentsDownloadError;

    
    /**
     * Uses the shared singletons for device resources, network manager and download service
     * config, a new selection state, and the default executor suppliers.
     */
    public ConcurrentFragmentDownloaderDash(final DownloadTrackerFactory handlerFactory,
                                            final ContentUrlSelector contentUrlSelector,
                                            final SmoothStreamingPlaybackConfig streamConfig,
                                            final StreamingBitrateSelectionComponentSet componentSet,
                                            final ContentManagementEventBus contentEventDispatcher,
                                            final StreamBehavior streamBehavior,
                                            final DownloadSynchronizer downloadSynchronizer,
                                            final MidstreamSwitchingController midstreamSwitchingController) {
        // Delegates to the full constructor, which reads all config values once at construction
        // time.
        this(handlerFactory, contentUrlSelector, streamConfig, componentSet, new StreamingBitrateSelectionState(),
             contentEventDispatcher, streamBehavior, downloadSynchronizer, DeviceResources.Holder.INSTANCE,
             NetworkConnectionManager.SingletonHolder.sInstance, DownloadServiceConfig.INSTANCE, midstreamSwitchingController, SCHEDULED_EXECUTOR_SUPPLIER,
             MIDSTREAM_SWITCHING_EXECUTOR);
    }

    /**
     * Exposes every collaborator, including the executor suppliers, so each can be passed in
     * directly.
     */
    public ConcurrentFragmentDownloaderDash(final DownloadTrackerFactory handlerFactory,
                                     final ContentUrlSelector contentUrlSelector,
                                     final SmoothStreamingPlaybackConfig streamConfig,
                                     final StreamingBitrateSelectionComponentSet componentSet,
                                     final StreamingBitrateSelectionState streamingBitrateSelectionState,
                                     final ContentManagementEventBus contentEventDispatcher,
                                     final StreamBehavior streamBehavior,
                                     final DownloadSynchronizer downloadSynchronizer,
                                     final DeviceResources deviceResources,
                                     final NetworkConnectionManager networkConnectionManager,
                                     final DownloadServiceConfig downloadServiceConfig,
                                     final MidstreamSwitchingController midstreamSwitchingController,
                                     final Supplier<ScheduledExecutorService> scheduledExecutorSupplier,
                                     final Supplier<ScheduledExecutorService> midstreamSwitchingExecutorSupplier) {
        // The timer starts in start and restarts each time notifyDownloadSuccess writes its
        // periodic log line.
        mLogTimer = Stopwatch.createUnstarted(Tickers.ANDROID_TICKER);
        mHandlerFactory = handlerFactory;
        mCompletedDownloadsInLogInterval = 0;
        mFragmentsDownloadCompleted = 0;
        mFragmentsDownloadError = 0;
        mContentUrlSelector = contentUrlSelector;
        mBitrateSelectionComponentSet = componentSet;
        mStreamingBitrateSelectionState = streamingBitrateSelectionState;
        mConfig = streamConfig;
        mStreamBehavior = streamBehavior;
        mDownloadSynchronizer = downloadSynchronizer;
        // Config values are read into final fields here, so later config changes do not affect
        // this instance.
        mFixedBitrateDownloadTimeoutInNanos = mConfig.mDashFixedBitrateDownloadTimeout.getValue().mTimeNanoSeconds;
        mShutDownTimeoutMillis = mConfig.mStopDashDownloaderTimeout.getValue().getTotalMilliseconds();
        mShouldNotifyHeuristicsOnDownloaderStateChange = mConfig.mShouldNotifyHeuristicsOnDownloaderStateChange.getValue().booleanValue();
        mLogFragmentInfoAfterTime = mConfig.mLogFragmentInfoAfterTime.getValue();
        mDeviceResources = deviceResources;
        // Converts the configured megabytes to bytes once for availableBufferSize.
        mReservedMemoryInBytes = DataUnit.MEGABYTES.toBytes(mConfig.getMemstoreReservedMemoryInMegaBytes());
        // The network manager must not be null because initialize registers with it and dispose
        // unregisters from it.
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        // The download service config is only checked for null and is not stored.
        Preconditions.checkNotNull(downloadServiceConfig, "downloadServiceConfig");
        mContentEventDispatcher = Preconditions.checkNotNull(contentEventDispatcher, "contentEventDispatcher");
        mMidstreamSwitchingController = midstreamSwitchingController;
        mScheduledExecutorSupplier = scheduledExecutorSupplier;
        mMidstreamSwitchingExecutorSupplier = midstreamSwitchingExecutorSupplier;
    }

    /**
     * Returns the native heap that is free after the reserved memory, or a fixed default when the
     * heap maximum is unknown.
     */
    @Override
    public long availableBufferSize(final int streamIndex) {
        // A non-positive maximum means the device reports no native heap figure, so the heap-based
        // estimate is not used.
        if (mDeviceResources.getNativeHeapMaxSizeInBytes() > 0) {
            // Clamped at zero. With 150 MB available and 50 MB reserved this returns 100 MB; with
            // 30 MB available it returns 0.
            return Math.max(mDeviceResources.getNativeHeapAvailableSizeInBytes() - mReservedMemoryInBytes, 0);
        }

        return DEFAULT_AVAILABLE_BUFFER_SIZE;
    }

    /**
     * Reads the session's bandwidth statistics, so mContext must already be set by initialize.
     */
    @Override
    public int averageBandwidthBps() {
        return mContext.mBandwidthStats.getAvgBandwidthBps();
    }

    /**
     * Measured from the current play position. For example, 5 s buffered ahead is 5,000,000,000 ns
     * and is returned as 50,000,000.
     */
    @Override
    public long bufferedDuration(final int streamIndex) {
        // mStreamState buffered duration is in nano second, scale it as 100 ns so heuristics engine can consume it
        return mStreamState.getDurationAfterPositionInNanos(mContext.mState.mPlayPositionInNanoseconds) / 100;
    }

    /**
     * Looks up the tracker by download handle rather than by URI, because the heuristics engine
     * only knows the handle that startDownload returned.
     */
    @Override
    public boolean cancelDownload(final int streamIndex, final int bviFragmentNumber, final long downloadHandle) {
        // Both stay null when no in-flight media request has this handle; the method then does
        // nothing and still returns true.
        DownloadServiceDownloadTracker trackerToBeCancelled = null;
        SmoothStreamingURI uriToBeCancelled = null;
        // The search and the removal happen under one lock so a concurrent success or failure
        // cannot remove the same entry between them.
        synchronized (mUriRequestMap) {
            for(Map.Entry<SmoothStreamingURI, DownloadServiceDownloadTracker> entry : mUriRequestMap.entrySet()) {
                if(downloadHandle == entry.getValue().mDownloadHandle) {
                    uriToBeCancelled = entry.getKey();
                    trackerToBeCancelled = entry.getValue();
                    break;
                }
            }
            if (uriToBeCancelled != null) {
                mUriRequestMap.remove(uriToBeCancelled);
            }
        }

        // Cancelling and reporting run on the downloader executor, outside the map lock, because
        // they call into the URL selector and the listener.
        if(trackerToBeCancelled != null) {
            try {
                final DownloadServiceDownloadTracker finalTrackerToBeCancelled = trackerToBeCancelled;
                final SmoothStreamingURI finalUriToBeCancelled = uriToBeCancelled;
                // Returns false only when the executor rejects the task, which happens after stop
                // has shut it down.
                mScheduledExecutor.execute(new Runnable() {
                    @Override public void run() {
                        finalTrackerToBeCancelled.cancel();
                        // The cancelled fragment's absolute URL is resolved against the content
                        // URL that is current when the task runs.
                        final ContentUrl currentContentUrl = mContentUrlSelector.getCurrentContentUrl();

                        // URL of the cancelled fragment, reported along with the cancellation failure.
                        URL cdnUrlToAvoid = null;

                        // A malformed URL leaves cdnUrlToAvoid null; the failure is still
                        // reported, just without a URL.
                        if(finalUriToBeCancelled != null) {
                            final String urlString = finalUriToBeCancelled.getAbsoluteUrl(currentContentUrl.url);
                            try {
                                cdnUrlToAvoid = new URL(urlString);
                            } catch (MalformedURLException e) {
                                DLog.warnf("Failed to construct fragment URL from %s", urlString);
                            }
                        }

                        // bufferedDuration is in 100 ns units, so it is multiplied by 100 to get
                        // nanoseconds again before converting to milliseconds.
                        final ContentException contentException = new ContentException(ContentException.ContentError.HEURISTICS_CANCELLATION,
                                String.format(Locale.US, "Heuristics cancelled fragment download, buffered duration: %d millis, SSU: %s",
                                        TimeUnit.NANOSECONDS.toMillis(bufferedDuration(streamIndex) * 100), finalUriToBeCancelled), null, cdnUrlToAvoid);

                        // Reported as a fragment failure with zero tries, so the URL selector sees
                        // the cancellation like any other failed fragment.
                        mContentUrlSelector.notifyDownloadFailure(contentException,
                                currentContentUrl,
                                0,
                                finalUriToBeCancelled == null ? 0 : finalUriToBeCancelled.getPresentationTimeInNanos(),
                                false,
                                null,
                                null,
                                DownloadType.FRAGMENT);

                        // The listener receives the same exception, with zero tries and no
                        // headers.
                        mEventsListener.onDownloadError(currentContentUrl, 
                                finalUriToBeCancelled, 
                                contentException, 
                                0, 
                                null);
                    }
                });
            } catch (final RejectedExecutionException ree) {
                DLog.warnf("Cannot cancel download request for uri %s because mScheduledExecutor rejected", uriToBeCancelled);
                return false;
            }
        }
        return true;
    }

    /**
     * Cancels all in-progress fragment requests whose chunk index is above {@link Integer#MIN_VALUE} and reports
     * them to the heuristics engine as cancelled. The passed in uri is not used.
     *
     * @param uri May be null.
     */
    public final void cancelRequestsAfter(final SmoothStreamingURI uri) {
        // The list is sized from the map before taking the lock; the size is only a capacity hint.
        final List<Map.Entry<SmoothStreamingURI, DownloadServiceDownloadTracker>> entriesToRemove = Lists.newArrayListWithCapacity(mUriRequestMap.size());
        // Matching entries are taken out under the lock, and their trackers are cancelled
        // afterwards, because notifyDownloadFailure checks that the lock is not held.
        synchronized (mUriRequestMap) {
            final Iterator<Map.Entry<SmoothStreamingURI, DownloadServiceDownloadTracker>> iter = mUriRequestMap.entrySet().iterator();
            while (iter.hasNext()) {
                final Map.Entry<SmoothStreamingURI, DownloadServiceDownloadTracker> entry = iter.next();
                // Only mUriRequestMap is scanned, so in-flight init fragment downloads are left
                // running here; stop cancels those separately.
                if (entry.getKey().getChunkIndex() > Integer.MIN_VALUE) {
                    entriesToRemove.add(entry);
                    iter.remove();
                }
            }
        }

        // Safe to alter downloaders outside of the synchronized block
        for (final Map.Entry<SmoothStreamingURI, DownloadServiceDownloadTracker> entry : entriesToRemove) {
            // Each tracker is cancelled before the heuristics learn that its handle ended with the
            // Cancelled status.
            entry.getValue().cancel();
            notifyDownloadFailure(entry.getKey().getChunkIndex(), entry.getValue().mDownloadHandle, DownloadStatus.Cancelled);
        }
    }

    /**
     * Delegates to the session state, which tracks the consumption head for each stream index.
     */
    @Override
    public int consumptionHead(final int streamIndex) {
        return mContext.mState.getConsumptionHead(streamIndex);
    }

    /**
     * Unregisters from connectivity events and terminates the tracker factory, dropping its buffer
     * pool and validator.
     */
    @Override
    public void dispose() {
        // Undoes the registration made in initialize so no further onConnectionChange calls
        // arrive.
        mNetworkConnectionManager.unregisterListener(this);

        // Terminate the factory and release its references. This will help GC.
        if (mHandlerFactory != null) {
            // The factory is marked terminated before its references are dropped and the field is
            // nulled; a second dispose finds null and only logs a warning.
            mHandlerFactory.mIsTerminated = true;
            mHandlerFactory.mBufferPool = null;
            mHandlerFactory.mValidator = null;
            mHandlerFactory = null;
        } else {
            DLog.warnf("dispose() is called more than once!");
        }
    }

    /**
     * Returns the bitrate in bits per second of the given quality level for the chunk; the stream
     * index argument is ignored because this instance serves one stream.
     */
    @Override
    public int fragmentBitrate(final int streamIndex, final int chunkIndex, final int qualityIndex) {
        return mStreamIndex.getQualityLevel(chunkIndex, qualityIndex).getBitrate();
    }

    /**
     * The chunk count comes from this instance's own StreamIndex, whatever stream index is passed.
     */
    @Override
    public int fragmentCount(final int streamIndex) {
        return mStreamIndex.getNumChunks();
    }

    @Override
    public long fragmentDurationTime(final int streamIndex, final int chunkIndex) {
        // Chunk duration is in nano second, scale it as 100 ns so heuristics engine can consume it
        return mStreamIndex.getChunkDurationInNanos(chunkIndex) / 100;
    }

    /**
     * The count is the length of the sorted quality level array for that chunk.
     */
    @Override
    public int fragmentQualityCount(final int streamIndex, final int chunkIndex) {
        return mStreamIndex.getSortedQualityLevels(chunkIndex).length;
    }

    /**
     * Estimates the fragment size in bytes from its nominal bitrate and duration instead of a
     * measured size.
     */
    @Override
    public long fragmentSize(final int streamIndex, final int chunkIndex, final int qualityIndex) {
        final long bitsPerSecond = mStreamIndex.getQualityLevel(chunkIndex, qualityIndex).getBitrate();
        final long bytesPerSecond = DataUnit.BITS.toBytes(bitsPerSecond);
        final long fragmentDurationNs = mStreamIndex.getChunkDurationInNanos(chunkIndex);
        // Multiplies before dividing to keep precision. At 3,000,000 bps (375,000 bytes/s) and
        // 2,000,000,000 ns this gives 750,000 bytes.
        return (fragmentDurationNs * bytesPerSecond) / SECOND_IN_NANOSECOND;
    }

    /**
     * Start time of the chunk, converted from nanoseconds to the heuristics engine's 100 ns units.
     */
    @Override
    public long fragmentStartTime(final int streamIndex, final int chunkIndex) {
        return mStreamIndex.getChunkTimeInNanos(chunkIndex) / 100;
    }

    /**
     * Returns the value last stored by startDownload, which is the predicted fragment size
     * converted to bits; start resets it to 0.
     */
    @Override
    public int getBandwidthBps() {
        return mLastBandwidthSampleBitsPerSecond.get();
    }

    /**
     * Builds the download parameters for the fragment and notifies the listener that it was requested.
     */
    @Override
    public FragmentDownloadParameters getDownloadParameters(final SmoothStreamingURI uri, final int downloadSpeedBitrate, final long timeoutNanoSec) {
        // The download speed argument is not used here; only the URI and timeout go into the
        // parameters.
        final FragmentDownloadParameters downloadParameters = new FragmentDownloadParameters(uri, timeoutNanoSec);
        try {
            // The listener is notified on the downloader executor and must be a
            // ContentAccessorBase for the cast to succeed.
            mScheduledExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ((ContentAccessorBase) mEventsListener).onFragmentDownloadRequested(uri);
                }
            });
        } catch (final RejectedExecutionException ree) {
            // The above call is informational and is rejected once the executor was shut down.
            // This informational callback is OK to miss as we are shutting down the player.
            DLog.logf("Executor was terminated but we are still trying call onFragmentDownloadRequested. Callback will not be called.");
        }
        // The parameters are returned even if the notification task was rejected.
        return downloadParameters;
    }

    /**
     * Returns whatever content URL the selector currently holds.
     */
    @Override
    public ContentUrl getManifestUrl() {
        return mContentUrlSelector.getCurrentContentUrl();
    }

    /**
     * The error counter is set to 0 in the constructor and only incremented in onFailure, so once
     * true this stays true.
     */
    @Override
    public boolean hasDownloadErrors() {
        return mFragmentsDownloadError > 0;
    }

    /**
     * True once any fragment has completed, whether downloaded or reported as already existing.
     */
    @Override
    public boolean hasUpdatesForContentView() {
        return mFragmentsDownloadCompleted > 0;
    }

    /**
     * Builds the URI for the chunk without a specific quality, so the stream state can return the
     * highest bitrate held for it.
     */
    @Override
    public int highestQualityObtained(final int streamIndex, final int chunkIndex) {
        final SmoothStreamingURI uri = new SmoothStreamingURI(mStreamIndex, chunkIndex);
        return mStreamState.getHighestObtainedQualityBitrate(uri);
    }

    /**
     * Must run before start, since start and the heuristics callbacks use the context, stream
     * index, state and heuristics set here. The bitrate selector argument is not stored.
     */
    public void initialize(final ContentSessionContext context,
                           final StreamIndex aStreamIndex,
                           final StreamDownloaderState streamState,
                           final ComponentizedStreamingBitrateSelector bitrateSelector,
                           final DownloadEventsListener downloadListener,
                           final Heuristics heuristics) {
        mContext = context;
        mStreamIndex = aStreamIndex;
        // The stream state must be a StreamStateImpl, because it is cast in order to register this
        // object as one of its observers.
        mStreamState = streamState;

        ((StreamStateImpl) mStreamState).registerObserver(this);

        mEventsListener = downloadListener;
        mHeuristics = heuristics;
        mBitrateSelectionComponentSet.initialize(mContext);
        // Starts unpaused; onConnectionChange toggles this flag so pause and resume are only sent
        // on transitions.
        mHeuristicsPaused = false;
        // From here on, connectivity changes call onConnectionChange until dispose unregisters.
        mNetworkConnectionManager.registerListener(this);
    }

    /**
     * Returns the buffer target in milliseconds, or 0 before initialize has set the context.
     */
    @Override
    public long maxAvailableBufferDuration(final int streamIndex) {
        Preconditions.checkArgument(streamIndex >= 0, "streamIndex");
        // Not initialized yet
        if (mContext == null) {
            return 0;
        }

        if (mContext.mVideoSpec.isLiveStream()) {
            // For live streams the session's future-buffer seconds are cast to long, so 30.7 s
            // becomes 30 s and returns 30,000 ms.
            final TimeSpan liveBufferTimespan = TimeSpan.fromSeconds((long) mContext.mState.mLiveStreamingFutureBufferSeconds);
            return liveBufferTimespan.getTotalMilliseconds();
        }
        // For on-demand content the configured future buffer size, which depends on the
        // heuristics, is used instead.
        final TimeSpan timeSpan = TimeSpan.fromSeconds(mConfig.getStreamingFutureBufferSizeSeconds(mHeuristics));
        return timeSpan.getTotalMilliseconds();
    }

    /**
     * Returns the chunk index of the n-th not-yet-downloaded fragment from the next request,
     * counting from zero, or -1 when there is none.
     */
    @Override
    public int missingFragment(final int streamIndex, final int missingIndex) {
        Preconditions.checkArgument(streamIndex >= 0, "streamIndex");
        Preconditions.checkArgument(missingIndex >= 0, "missingIndex");

        // For live streams, stop once the latest existing fragment is the last downloadable chunk.
        final SmoothStreamingURI nextMissingChunk = mStreamState.getLatestExistingUri();
        // A live stream whose latest existing fragment is the last downloadable chunk has nothing
        // more to offer yet.
        if (nextMissingChunk != null && mContext.mVideoSpec.isLiveStream() && mStreamIndex.isLastDownloadableChunk(nextMissingChunk.getChunkIndex())) {
            return -1;
        }

        // Starting point of the walk; the stream state picks which URI should be requested next.
        SmoothStreamingURI fragment = mStreamState.getNextRequest();

        // If there's no fragment left to be downloaded, report buffer filled and return
        if (fragment == null) {
            // For on-demand content an empty request queue means the buffer is full; live streams
            // only return -1, because more chunks may still appear.
            if (!mContext.mVideoSpec.isLiveStream()) {
                mEventsListener.onBufferFilled();
            }
            return -1;
        }

        // Determine the next fragment to download based on the required offset and what is already in the buffer
        int numMissingFragments = missingIndex;
        // Downloaded fragments are skipped without counting. With next request 10, missingIndex 2,
        // chunk 11 downloaded and 12 and 13 missing, the walk ends at 13.
        while (numMissingFragments > 0) {
            // Stops at the last downloadable chunk, so the walk never goes past what the manifest
            // currently allows.
            if (mStreamIndex.isLastDownloadableChunk(fragment.getChunkIndex())) {
                return -1;
            }
            fragment = fragment.getNextURI();
            if (fragment == null) {
                return -1;
            } else {
                // Any fragment the stream state would reject ends the search instead of being
                // skipped over.
                if (!mStreamState.shouldDownloadUri(fragment)) {
                    // Ignore fragments that should not be downloaded.
                    return -1;
                }

                if (!mStreamState.isUriDownloaded(fragment)) {
                    numMissingFragments--;
                }
            }
        }

        // For live streams, the next fragment for the subtitle stream may be out of window
        // while video and audio are still fine. Ignore this fragment to let video and audio keep going.
        if (mContext.mVideoSpec.isLiveStream()
                && mStreamIndex.getType() == StreamType.SUBTITLES
                && mStreamIndex.isOutOfWindow(fragment.getChunkIndex())) {
            // Returning -1 only for the subtitle stream keeps a subtitle chunk outside the live
            // window from stalling audio and video.
            return -1;
        }
        return fragment.getChunkIndex();
    }

    /**
     * Reports a terminal status for a handle with zero latency, zero bytes and -1 as the buffered
     * duration.
     */
    public final void notifyDownloadFailure(final int chunkIndex, final long downloadHandle, final DownloadStatus downloadStatus) {
        // The heuristics may call back into this class and take the map lock, so calling in with
        // the lock held is rejected with IllegalStateException.
        Preconditions.checkState(!Thread.holdsLock(mUriRequestMap), "Don't call while holding locks - will cause deadlock!");
        try {
            // Errors from the heuristics are logged and not rethrown, so failure handling keeps
            // going.
            mHeuristics.reportDownloadProgress(mStreamIndex.getIndex(),
                                               chunkIndex,
                                               downloadHandle,
                                               0,
                                               0,
                                               downloadStatus,
                                               -1);
        } catch(ContentException e) {
            DLog.exceptionf(e, "Reporting download progress to the heuristics engine failed");
        }
    }

    /**
     * Reports a fragment that already exists as downloaded.
     */
    @Override
    public void notifyDownloadSuccess(final SmoothStreamingURI uri, final long downloadHandle) {
        // Ignore events that arrive after the downloader was stopped.
        if (!mIsRunning.get()) {
            // The Existing status would otherwise reach the heuristics after stop has paused them
            // and cleared the maps.
            DLog.logf("This downloader was already stopped. Not notifying a DownloadSuccess.");
            return;
        }

        // Uses empty statistics, because nothing was transferred for a fragment that already
        // exists.
        notifyDownloadSuccess(uri, downloadHandle, new DownloadStatistics.DownloadStatisticsBuilder().build(), DownloadStatus.Existing);

        // Even an existing fragment may need its init fragment; the call has the longest timeout
        // and its result code is ignored, so -3 or -4 are harmless.
        if (mStreamIndex.requiresInitFragments()) {
            startDownload(uri.getInitFragmentUri(), Long.MAX_VALUE);
        }
    }

    /**
     * Pauses or resumes the heuristics depending on network access and reports the change.
     */
    @Override
    public void onConnectionChange(final DetailedNetworkInfo previousInfo, final DetailedNetworkInfo newInfo) {
        // ContentException from pause or resume is logged and not rethrown, so a failed heuristics
        // call does not break the connectivity listener.
        try {
            // dataconn. is the tag to search for related log from the perspective of network connection change
            DLog.logf("dataconn. onConnectionChange %s to %s", previousInfo, newInfo);
            // Full network access resumes the heuristics; anything less pauses them.
            if (newInfo.hasFullNetworkAccess()) {
                // The flag makes resume happen only on a paused-to-connected transition. Two
                // connected events in a row resume once but report the metric twice.
                if (mHeuristicsPaused) {
                    DLog.logf("dataconn. resume heuristics");
                    mHeuristicsPaused = false;
                    mHeuristics.resume(mStreamIndex.getIndex());
                }

                // Metrics are sent on every change, even when the pause state does not change.
                reportMetrics(ConnectivityChangeMetrics.CONNECTED_TO_NETWORK, "HasFullNetworkAccess");
            } else {
                // Pause heuristics only.
                if (!mHeuristicsPaused) {
                    DLog.logf("dataconn. pause heuristics");
                    mHeuristicsPaused = true;
                    // Only the heuristics are paused; in-flight downloads and the executors keep
                    // running.
                    mHeuristics.pause(mStreamIndex.getIndex());
                }

                reportMetrics(ConnectivityChangeMetrics.DISCONNECTED_FROM_NETWORK, "HasNoNetworkAccess");
            }
        } catch (ContentException e) {
            DLog.errorf("heuristics operations resulted in content exception %s", e.getMessage());
        }
    }

    /**
     * DownloadServiceDownloadTracker implementation
     */
    @Override
    public void onDownloadProgress(final SmoothStreamingURI uri, final long downloadHandle,
                                   final int numberOfTries, final DownloadStatistics downloadStatistics, final long downloadedBufferedDuration) {
        // Progress is forwarded directly from the tracker's thread, so that thread must not hold
        // the map lock.
        Preconditions.checkState(!Thread.holdsLock(mUriRequestMap), "Don't call while holding locks - will cause deadlock!");
        try {
            // Latency goes from nanoseconds to 100 ns units and bytes to int; the status is
            // PartSuccess and the tracker's buffered duration is passed through.
            mHeuristics.reportDownloadProgress(mStreamIndex.getIndex(),
                                               uri.getChunkIndex(),
                                               downloadHandle,
                                               (downloadStatistics.mLatencyInNanoseconds / 100),
                                               (int) downloadStatistics.mBytesProcessed,
                                               DownloadStatus.PartSuccess,
                                               downloadedBufferedDuration);
        } catch (final ContentException e) {
            DLog.exceptionf(e, "Reporting download progress to the heuristics engine failed");
        }
    }

    /**
     * DownloadServiceDownloadTracker implementation
     */
    @Override
    public void onFailure(final SmoothStreamingURI uri, final long downloadHandle, final ContentUrl responseContentUrl,
                          final ContentException e, final int numberOfTries, final DownloadStatistics downloadStatistics) {
        // Ignore events that arrive after the downloader was stopped.
        if (!mIsRunning.get()) {
            // After stop the maps have been cleared and the heuristics may be paused, so late
            // failures are dropped.
            DLog.logf("This downloader was already stopped. Not notifying a DownloadFailure.");
            return;
        }

        // The statistics are needed for the headers passed to the listener and for the URL
        // selector report.
        Preconditions.checkNotNull(downloadStatistics, "downloadStatistics");

        // This counter is what hasDownloadErrors reads.
        mFragmentsDownloadError++;
        // The buffer update happens first, outside any lock, since updateBufferSize checks that
        // the map lock is not held.
        updateBufferSize(mStreamState.getDurationAfterPositionInNanos(mContext.mState.mPlayPositionInNanoseconds), false);

        // Notify audio and video failures directly to the ContentUrlSelector
        if (uri.isAudio() || uri.isVideo()) {
            // Subtitle and other failures are not counted against the current content URL.
            mContentUrlSelector.notifyDownloadFailure(e, responseContentUrl, numberOfTries, uri.getPresentationTimeInNanos(), false, null, downloadStatistics, DownloadType.FRAGMENT);
        }

        // A 404 from the CDN on a live stream raises the front margin by one step, up to the
        // maximum. At 2 s, with a 1 s step and a 6 s cap, it becomes 3 s; at 6 s it stays 6 s.
        if(mContext.mVideoSpec.isLiveStream() && e.getErrorCode() == ContentException.ContentError.CDN_ERROR && e.getStatusCode() == 404) {
            LiveDynamicFrontMargin liveDynamicFrontMargin = mContext.mState.mLiveDynamicFrontMargin;
            liveDynamicFrontMargin.mCurrentFrontMarginNanos = Math.min(liveDynamicFrontMargin.mMaxFrontMarginNanos,
                    liveDynamicFrontMargin.mCurrentFrontMarginNanos + liveDynamicFrontMargin.mIncreaseStepNanos);
            DLog.warnf("Increase live front margin: %s ns", mContext.mState.mLiveDynamicFrontMargin.mCurrentFrontMarginNanos);
        }

        DLog.warnf("Download for %s failed with error %s (try number %d)", uri, e, numberOfTries);
        // The listener receives the try count and the raw response headers from the statistics.
        mEventsListener.onDownloadError(responseContentUrl, uri, e, numberOfTries, downloadStatistics.mUnformattedHeaders);

        //remove the uri, downloader from the map
        final DownloadServiceDownloadTracker tracker;
        // The URI type chooses which map to remove from; both are guarded by the mUriRequestMap
        // lock.
        synchronized (mUriRequestMap) {
            if (uri.isInitFragment()) {
                tracker = mInitFragmentRequestMap.remove(uri);
            } else {
                tracker = mUriRequestMap.remove(uri);
            }
        }
        // The tracker may already be gone, for example after cancelDownload or cancelRequestsAfter
        // removed it; only a tracker still mapped is cancelled here.
        if (tracker != null) {
            tracker.cancel();
        }

        // Notify Heuristics Engine about failure
        notifyDownloadFailure(uri.getChunkIndex(), downloadHandle, DownloadStatus.Failed);
    }

    /**
     * Handles a seek: it reports a buffer change, drops in-flight media requests and tells the
     * download synchronizer the new position.
     */
    @Override
    public void onStreamPositionChanged() {
        // Inform buffer change with a difference of 0
        updateBufferSize(0, true);
        // Every in-flight media fragment request is cancelled and reported as Cancelled; init
        // fragment downloads are left alone.
        cancelRequestsAfter(null);
        // Inform download synchronizer that seek occurred.
        mDownloadSynchronizer.onSeeked(mContext.mState.mPlayPositionInNanoseconds);
    }

    /**
     * Notify heuristics engine about state change.
     */
    @Override
    public void onStreamStateChanged() {
        // Must not be called while holding the request map lock
        Preconditions.checkState(!Thread.holdsLock(mUriRequestMap), "Don't call while holding locks - will cause deadlock!");
        // Called as a stream state observer; exceptions from the engine are logged instead of
        // propagated to the stream state.
        try {
            mHeuristics.bufferStateChanged();
        } catch (ContentException e) {
            DLog.exceptionf(e, "Failed to notify the engine about the state change");
        }
    }

    /**
     * DownloadServiceDownloadTracker implementation
     */
    @Override
    public void onSuccess(final SmoothStreamingURI uri, final long downloadHandle, final ContentUrl manifestUrl, final int numberOfTries,
                          final long startTime, final DownloadStatistics downloadStatistics) {
        // Ignore events that arrive after the downloader was stopped.
        if (!mIsRunning.get()) {
            // Success events after stop are dropped so they neither update state nor reach paused
            // heuristics.
            DLog.logf("This downloader was already stopped. Not notifying a DownloadSuccess.");
            return;
        }

        // The success bookkeeping runs before the finished callback is queued.
        notifyDownloadSuccess(uri, downloadHandle, downloadStatistics, DownloadStatus.Success);
        try {
            // The listener must be a ContentAccessorBase; the callback runs on the downloader
            // executor after the task queued by notifyDownloadSuccess.
            mScheduledExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ((ContentAccessorBase) mEventsListener).onFragmentDownloadFinished(manifestUrl, uri, downloadStatistics, numberOfTries);
                }
            });
        } catch (final RejectedExecutionException ree) {
            // The above call is informational and is rejected once the executor was shut down.
            // This informational callback is OK to miss as we are shutting down the player.
            DLog.logf("Executor was terminated but we are still trying call onFragmentDownloadFinished. Callback will not be called.");
        }
    }

    /**
     * Applies heuristics playback config overrides and re-caches the configs.
     *
     */
    @Override
    public void overridePlaybackConfigsCallback(final Map<String, String> sessionOverride) {
        // Without a heuristics playback config there is nothing to override, and the session
        // configs are left unchanged.
        final HeuristicsPlaybackConfig playbackConfig = mHeuristics.getHeuristicsPlaybackConfig();

        if (playbackConfig == null) {
            return;
        }

        playbackConfig.applyHeuristicsEngineOverrides(sessionOverride);

        // The context's cached flag is cleared right before cacheConfigs runs again after the
        // overrides are applied.
        mContext.mAreConfigsCached = false;
        mContext.cacheConfigs();
    }

    /**
     * Sends one connectivity event both as a QoS Information metric and as a discrete diagnostic
     * event, with the same sub-type and metric name.
     */
    public final void reportMetrics(final ConnectivityChangeMetrics conChangeMetrics, final String eventSubType) {
        // Both reports use the sub-type, so it must not be null.
        Preconditions.checkNotNull(eventSubType, "eventSubType");
        mContext.mPlaybackEventReporter.reportMetric(QOSEventName.Information.name(), eventSubType,
                                                     null, conChangeMetrics.name(), null);
        mContentEventDispatcher.postEvent(new AloysiusDiagnosticEvent(eventSubType, conChangeMetrics.name(),
                                                                      AloysiusDiagnosticsState.Discrete));
    }

    /**
     * Creates new executors, marks the downloader running, clears the bandwidth sample and
     * notifies the heuristics. An IllegalStateException is thrown if already running.
     */
    @Override
    public void start() {
        // Restarts the logging interval used by notifyDownloadSuccess.
        mLogTimer.reset().start();
        // New executors are needed on each start because stop calls shutdownNow on the previous
        // ones.
        mScheduledExecutor = mScheduledExecutorSupplier.get();
        mMidstreamSwitchingScheduledExecutor = mMidstreamSwitchingExecutorSupplier.get();
        // The result is checked only after the heuristics are notified, so those steps also run on
        // a repeated call.
        final boolean succeeded = mIsRunning.compareAndSet(false, true);
        DLog.logf("Start fragment downloader, succeeded: %s", succeeded);
        mLastBandwidthSampleBitsPerSecond.set(0);
        try {
            if (mShouldNotifyHeuristicsOnDownloaderStateChange) {
                // Resuming here pairs with the pause in stop when the config enables both.
                mHeuristics.resume(mStreamIndex.getIndex());
            }
            // Lets the heuristics re-read the buffer state now that downloads are allowed.
            mHeuristics.bufferStateChanged();
        } catch (ContentException e) {
            DLog.exceptionf(e, "Failed to notify the engine about the state change");
        }

        Preconditions.checkState(succeeded, "Can't call start() twice in a row!");
    }

    /**
     * Attempts to download the specified fragment.
     */
    @Override
    public long startDownload(final int streamIndex, final int chunkIndex, final int qualityIndex,
                              final long timeoutUnitHns, final long predictedSize, final FragmentType fragmentType) {
        // Make sure that we cannot download anymore after the downloader is stopped
        if (!mIsRunning.get()) {
            // error: closing down
            return -5L;
        }

        // Result codes from this method: -5 when stopped, -2 when the synchronizer or stream state
        // refuses, and -3 or -4 from the URI overload; otherwise the download handle.
        QualityLevel finalQualityLevel;
        // The selection state is shared, so filling it and running the selection happen under its
        // lock to keep another caller's values out.
        synchronized (mStreamingBitrateSelectionState) {
            // Only the stream index, chunk index and fragment type are filled in; the other inputs
            // are zero or null.
            mStreamingBitrateSelectionState.set(mStreamIndex , 0L, 0,null, chunkIndex, 0, null, fragmentType);
            
            // Heuristic picks its own quality level; consolidate it with the other quality selection components
            // to get the final result to download
            final QualityLevel qualityLevelFromHeuristic = mStreamIndex.getQualityLevel(chunkIndex, qualityIndex);
            // The components may replace the heuristic's level, so the downloaded bitrate can
            // differ from the requested quality index.
            finalQualityLevel = mBitrateSelectionComponentSet.selectQuality(mStreamingBitrateSelectionState, qualityLevelFromHeuristic);
        }

        // The URI is built for the final quality level, with the chunk index as both its start and
        // end.
        final SmoothStreamingURI uri = new SmoothStreamingURI(mStreamIndex, finalQualityLevel, chunkIndex, chunkIndex, false, fragmentType);

        // The predicted size in bytes is stored in bits, so 250,000 bytes becomes 2,000,000;
        // getBandwidthBps returns this value.
        mLastBandwidthSampleBitsPerSecond.set((int) DataUnit.BYTES.toBits(predictedSize));

        // The synchronizer is checked before the init fragment is requested, so a refused fragment
        // starts no init download either.
        if (!mDownloadSynchronizer.shouldDownload(uri)) {
            // error: should not download
            return -2L;
        }

        if (mStreamIndex.requiresInitFragments()) {
            // The init fragment request uses the longest timeout; its result is ignored, because
            // it may already be downloaded or in flight.
            startDownload(uri.getInitFragmentUri(), Long.MAX_VALUE);
        }

        // Converts the engine's 100 ns units to nanoseconds, so 20,000,000 becomes 2,000,000,000
        // ns, which is 2 s.
        long downloadTimeoutNanoseconds = timeoutUnitHns * 100;
        return startDownload(uri, downloadTimeoutNanoseconds);
    }

    /**
     * Acts as a listener for when a download succeeds, and knows how to clean itself up.
     */
    public void notifyDownloadSuccess(final SmoothStreamingURI uri, final long downloadHandle, final DownloadStatistics downloadStatistics, final DownloadStatus downloadStatus) {
        // The buffer update runs first and must run outside the map lock.
        updateBufferSize(mStreamState.getDurationAfterPositionInNanos(mContext.mState.mPlayPositionInNanoseconds), false);

        // Report audio and video successes to the URL selector
        if (uri.isAudio() || uri.isVideo()) {
            // Only audio and video outcomes feed the URL selector, matching the failure path.
            mContentUrlSelector.notifyDownloadSuccess(downloadStatistics);
        }

        // Log downloads periodically
        synchronized (mLogTimer) {
            // Counts completions and logs once per interval. With a 60 s interval, the first
            // success after 60 s logs the count and restarts the timer.
            mCompletedDownloadsInLogInterval++;
            final long elapsed = mLogTimer.elapsed(TimeUnit.SECONDS);
            if (elapsed > mLogFragmentInfoAfterTime.getTotalSeconds()) {
                DLog.logf("Downloaded %s (%d fragments downloaded in last %d seconds)", uri, mCompletedDownloadsInLogInterval, elapsed);
                mLogTimer.reset().start();
                mCompletedDownloadsInLogInterval = 0;
            }
        }
        // incrementing the counter for completed downloads.
        mFragmentsDownloadCompleted++;
        // Report throughput and latency to the midstream switching controller
        if (mHeuristics.getHeuristicsPlaybackConfig() != null && mHeuristics.getHeuristicsPlaybackConfig().isMidstreamSwitchingEnabled()
                && mMidstreamSwitchingController != null) {
            // The midstream report runs on its own executor, so it cannot delay the stream state
            // update queued below.
            try {
                mMidstreamSwitchingScheduledExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Only audio and video downloads give throughput and latency samples to
                        // the controller.
                        if (mMidstreamSwitchingController != null && (uri.isVideo() || uri.isAudio())) {
                            // Calls into the controller are serialized on the controller object.
                            synchronized(mMidstreamSwitchingController) {
                                mMidstreamSwitchingController.reportDownload(downloadStatistics.mThroughputBps, downloadStatistics.mLatencyInNanoseconds);
                            }
                        }
                    }
                });
            } catch (final RejectedExecutionException ree) {
                // Rejection means stop has shut this executor down; the sample is dropped.
                DLog.exceptionf(ree, "Executor was terminated but we are still trying call onSuccessfulDownload. Midstream Switching Controller will not be called.");
            }
        }

        // Update the state of the stream downloader on the downloader's executor
        try {
            // State changes run on the downloader executor, so they happen in the same order as
            // the other tasks queued there.
            mScheduledExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The stream state marks the fragment downloaded before its request is
                    // removed, so a concurrent startDownload for it returns -3 or -4 rather than
                    // starting again.
                    mStreamState.onSuccessfulDownload(uri);

                    // An init fragment is removed from its map, and the URI is also removed from
                    // the media map, where a missing key changes nothing.
                    synchronized (mUriRequestMap) {
                        if (uri.isInitFragment()) {
                            mInitFragmentRequestMap.remove(uri);
                        }
                        mUriRequestMap.remove(uri);
                    }

                    // The synchronizer is told the fragment arrived before the heuristics receive
                    // the final status.
                    mDownloadSynchronizer.onFragmentDownloaded(uri);

                    // Must not report to heuristics while holding the request map lock
                    Preconditions.checkState(!Thread.holdsLock(mUriRequestMap), "Don't call while holding locks - will cause deadlock!");
                    try {
                        // The final report carries the given status (Success or Existing), latency
                        // in 100 ns units, bytes as int and -1 for buffered duration.
                        mHeuristics.reportDownloadProgress(mStreamIndex.getIndex(),
                                                           uri.getChunkIndex(), downloadHandle,
                                                           (downloadStatistics.mLatencyInNanoseconds / 100L),
                                                           (int) downloadStatistics.mBytesProcessed, downloadStatus, -1);
                    } catch(ContentException e) {
                        DLog.exceptionf(e, "Reporting download progress to the heuristics engine failed");
                    }
                }
            });
        } catch (final RejectedExecutionException ree) {
            // If stop already shut the executor down, neither the stream state nor the heuristics
            // hear about this success.
            DLog.logf("Executor was terminated but we are still trying call onSuccessfulDownload. Callback will not be called.");
        }
    }

    /**
     * Wraps a downloader around the provided URI so that it can be downloaded.
     *
     * @param uri                the fragment to download
     * @param timeoutTimeNanoSec the download timeout in nanoseconds
     * @return the error code if download was not initiated; a handle to cancel the download using DownloadService, if initiated
     */
    public final long startDownload(final SmoothStreamingURI uri, final long timeoutTimeNanoSec) {
        // Checked before taking the lock, so a URI the stream state rejects never touches the
        // maps.
        if (!mStreamState.shouldDownloadUri(uri)) {
            // error: should not download
            return -2L;
        }

        // The running check, the duplicate checks and the insert happen under one lock, so two
        // callers cannot both start the same URI.
        synchronized (mUriRequestMap) {
            // check again after taking synchronized lock as downloader might have been stopped meanwhile!
            if (!mIsRunning.get()) {
                // error: closing down
                return -5L;
            }

            // Upgrade fragments may replace an existing fragment, so they skip the
            // already-downloaded check.
            if (mStreamState.isUriDownloaded(uri) && uri.mFragmentType != FragmentType.UPGRADE) {
                // error: already downloaded
                return -3L;
            }

            final boolean containsRequest;
            // The monitor is reentrant, so this inner block runs under the lock already taken
            // above.
            synchronized (mUriRequestMap) {
                if (uri.isInitFragment()) {
                    containsRequest = mInitFragmentRequestMap.containsKey(uri);
                } else {
                    containsRequest = mUriRequestMap.containsKey(uri);
                }
            }

            if (containsRequest) {
                // error: download in progress
                return -4L;
            }

            // Fixed bitrate sessions get at least the configured fixed bitrate timeout
            long timeoutNanos = timeoutTimeNanoSec;
            // The fixed-bitrate choice uses the raw session type, while the streaming flag below
            // uses the effective session type.
            final ContentSessionType sessionType = mContext.mSessionType;
            final boolean isFixedBitrateMode = sessionType == ContentSessionType.CONTENT_CACHE ||
                                               sessionType == ContentSessionType.DOWNLOAD ||
                                               sessionType == ContentSessionType.PROGRESSIVE_PLAYBACK;
            if (isFixedBitrateMode) {
                // The configured timeout acts as a floor. With 30 s configured and 4 s requested,
                // 30 s is used; longer requests are kept.
                timeoutNanos = Math.max(mFixedBitrateDownloadTimeoutInNanos, timeoutTimeNanoSec);
            }

            // The tracker reports back to this object on mScheduledExecutor, which start must have
            // created.
            DownloadServiceDownloadTracker downloadTracker = mHandlerFactory.newDownloadTracker(mContext, this, mScheduledExecutor, timeoutNanos);
            // The tracker is registered before the download starts, so a repeat request meanwhile
            // gets -4.
            if (uri.isInitFragment()) {
                mInitFragmentRequestMap.put(uri, downloadTracker);
            } else {
                mUriRequestMap.put(uri, downloadTracker);
            }

            final ContentSessionType effectiveSessionType = mContext.getEffectiveSessionType();
            // Content cache sessions are not in this set, so they are downloaded in non-streaming
            // mode.
            final boolean isStreamingMode = effectiveSessionType == ContentSessionType.STREAMING ||
                                            effectiveSessionType == ContentSessionType.DOWNLOAD ||
                                            effectiveSessionType == ContentSessionType.PROGRESSIVE_PLAYBACK;
            downloadTracker.download(uri, isStreamingMode);
            // This handle is what cancelDownload and the heuristics use to refer to the request.
            return downloadTracker.mDownloadHandle;
        }
    }

    /**
     * Marks the downloader stopped, pauses the heuristics if configured, cancels every in-flight
     * request and shuts down both executors.
     */
    @Override
    public void stop() {
        // Flipping the flag first makes new startDownload calls return -5 and late callbacks be
        // dropped while cleanup runs.
        final boolean succeeded = mIsRunning.compareAndSet(true, false);
        DLog.logf("Stop fragment downloader, succeeded: %s", succeeded);
        // A repeated stop fails here, before any cleanup, with IllegalStateException.
        Preconditions.checkState(succeeded, "Can't call stop() twice in a row!");

        if (mShouldNotifyHeuristicsOnDownloaderStateChange) {
            try {
                // A failed pause is logged, and stopping continues.
                mHeuristics.pause(mStreamIndex.getIndex());
            } catch (final ContentException e) {
                DLog.warnf("Unable to pause Heuristics! %s", e.getMessage());
            }
        }

        // Media requests are cancelled and reported to the heuristics as Cancelled.
        cancelRequestsAfter(null);

        // Init fragment trackers are collected under the lock and cancelled after it is released,
        // like the media requests; they get no heuristics report.
        final List<DownloadServiceDownloadTracker> downloadTrackersToBeCancelled = Lists.newArrayListWithCapacity(mInitFragmentRequestMap.size());
        synchronized (mUriRequestMap) {
            downloadTrackersToBeCancelled.addAll(mInitFragmentRequestMap.values());
            mInitFragmentRequestMap.clear();
        }
        for (final DownloadServiceDownloadTracker tracker : downloadTrackersToBeCancelled) {
            tracker.cancel();
        }

        // Shut down the executors so no further callbacks run, then wait for the downloader executor to terminate.
        mMidstreamSwitchingScheduledExecutor.shutdownNow();
        // shutdownNow drops queued tasks such as pending state updates and callbacks; only this
        // executor is waited on, for at most the configured timeout.
        mScheduledExecutor.shutdownNow();
        try {
            // A timeout only logs a warning; stop returns anyway.
            if (!mScheduledExecutor.awaitTermination(mShutDownTimeoutMillis, TimeUnit.MILLISECONDS)) {
                DLog.warnf("Couldn't shutdown stream %s in %s milliseconds", mStreamIndex, mShutDownTimeoutMillis);
            }
        } catch (final InterruptedException ex) {
            // reset interrupted state
            Thread.currentThread().interrupt();
            // The interrupt flag is restored before logging so callers up the stack can still see
            // it.
            DLog.warnf("Downloader shutting down is interrupted! %s", ex);
        }
    }

    /**
     * Returns the configured behavior value whatever stream index is passed.
     */
    @Override
    public int streamBehavior(final int streamIndex) {
        return mStreamBehavior.getValue();
    }

    /**
     * Maps this instance's stream type to the heuristics engine's numeric stream type.
     */
    @Override
    public int streamType(final int streamIndex) {
        final HeuristicsStreamType heuristicsStreamType;
        switch (mStreamIndex.getType()) {
        case AUDIO:
            heuristicsStreamType = HeuristicsStreamType.Audio;
            break;
        case VIDEO:
            heuristicsStreamType = HeuristicsStreamType.Video;
            break;
        case SUBTITLES:
            heuristicsStreamType = HeuristicsStreamType.Subtitle;
            break;
        // Any stream type other than audio, video or subtitles throws
        // UnsupportedOperationException.
        default:
            throw new UnsupportedOperationException("Please add logic to new stream type");
        }

        return heuristicsStreamType.getValue();
    }

    /**
     * Notifies the heuristics engine and the listener about a buffer size change.
     * Must not be called while holding the lock on mUriRequestMap, as it calls into the heuristics.
     */
    public final void updateBufferSize(final long difference, boolean seek) {
        // Callers in this class pass either 0 with seek true, or the buffered nanoseconds after
        // the play position with seek false.
        Preconditions.checkState(!Thread.holdsLock(mUriRequestMap), "Don't call while holding locks - will cause deadlock!");
        try {
            // Engine errors are logged, and the listener below is still notified.
            mHeuristics.bufferStateChanged();
        } catch (ContentException e) {
            DLog.exceptionf(e, "Failed to notify the engine about the state change");
        }
        // The listener receives the value, this stream's StreamIndex and the seek flag unchanged.
        mEventsListener.onBufferSizeChange(difference, mStreamIndex, seek);
    }
}
