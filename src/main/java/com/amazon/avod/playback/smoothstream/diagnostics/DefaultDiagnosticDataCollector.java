/*
 * Collects playback diagnostics by subscribing to the content event bus and the playback event
 * transport. It turns each event into sorted, bounded sets of data points, counters and latest
 * values, which callers read through the getters. Every state change posts a task on the UI
 * handler, and that task calls each registered DiagnosticUpdateListener under mListenersLock.
 * initialize must run before fragment-download events are recorded, because that handler reads the
 * session context and returns early until isStarted is set. shutdown reverses this: it unregisters
 * from both buses, clears the data and cancels notification tasks that have not run yet. A seek
 * clears the data and sets a window that can reject the first fragment downloaded afterwards.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import android.os.Handler;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.event.CdnSwitchedEvent;
import com.amazon.avod.content.event.ContentEventFragmentConsumed;
import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.content.event.ContentFpsEvent;
import com.amazon.avod.content.event.FragmentInformationHolder;
import com.amazon.avod.content.event.ManifestRefreshEvent;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.urlvending.QoeDiagnosticInfo;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.framework.platform.Handlers;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.media.playback.util.LiveLookbackMetadata;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.playback.event.AudioQualityChangeEvent;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.amazon.avod.playback.event.VideoQualityChangeEvent;
import com.amazon.avod.playback.event.playback.BufferStartEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.event.playback.SeekStartEvent;
import com.amazon.avod.playback.event.playback.StatusEvent;
import com.amazon.avod.upscaler.UpscalerDiagnostics;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DefaultDiagnosticDataCollector
    implements DiagnosticDataCollector
{
    /**
     * 5000 ms is 5 000 000 000 ns.
     */
    public static final long SEEK_MARGIN_IN_NANOSECONDS = TimeUnit.MILLISECONDS.toNanos(5000L);
    /**
     * Guarded by mListenersLock; being a set, a listener registered twice is still called once per
     * notification.
     */
    public final Set<DiagnosticUpdateListener> mDiagnosticUpdateListeners;
    public final Object mListenersLock;
    /**
     * Each TreeSet is kept in its point type's ordering, deduplicated and capped at 500 entries by
     * addDataPoint, which locks on the set itself; a caller iterating a returned set shares that
     * monitor only if it synchronizes on the same set.
     */
    public final TreeSet<DiagnosticDataPoint> mDataPoints;
    public final TreeSet<ErrorDataPoint> mErrorDataPoints;
    public final TreeSet<BufferingDataPoint> mBufferingDataPoints;
    public final TreeSet<CdnSwitchedDataPoint> mCdnSwitchedDataPoints;
    public final TreeSet<ManifestRefreshDataPoint> mManifestRefreshDataPoints;
    public final TreeSet<AggregatedDataPoint> mAggregatedDataPoints;
    public final TreeSet<QualityScoreDataPoint> mQualityScoreDataPoints;
    /**
     * Restart events waiting to be drained one at a time by getQueuedPlaybackEvent;
     * clearDataPoints also empties it.
     */
    public final ConcurrentLinkedQueue<PlaybackEvent> mPlaybackEvents;
    public final AtomicInteger mBufferingCount;
    public final AtomicInteger mDecoderFrameDropCount;
    public final AtomicInteger mRendererFrameDropCount;
    public final AtomicReference<UpscalerDiagnostics> mUpscalerDiagnostics;
    public final AtomicReference<LiveLookbackMetadata> mLiveLookbackMetadata;
    /**
     * Set by live key-rotation or origin-failover restarts and cleared by the next playback start;
     * while set, buffer-start events are neither stored nor counted.
     */
    public volatile boolean mIsLiveRestartPending;
    public final VideoFragmentQualityCounter mVideoFragmentQualityCounter;
    public final Handler mHandler;
    public final PlaybackEventTransport mPlaybackEventTransport;
    /**
     * Notification tasks posted to mHandler and not yet run; a copy-on-write list lets a task
     * remove itself on the UI thread while other threads add new ones.
     */
    public final List<Runnable> mUIListenersReferenceList;
    public final MediaQualityConfig mConfig;
    public final DeviceResources mDeviceResources;
    @Nullable
    public EventDispatcher mContentEventBus = null;
    @Nullable
    public ContentSessionContext mContext;
    @Nullable
    public String mDrmScheme;
    /**
     * Play head from the latest StatusEvent; a seek resets it to 0.
     */
    public long mPlayHeadInNanoseconds = 0L;
    public int mLastVideoBitrate;
    public int mLastAudioBitrate;
    public String mPeriodId;
    public int mVideoQualityCount = 0;
    public int mAudioQualityCount = 0;
    /**
     * Zero means no status event yet or a seek since the last one; the download handler then
     * leaves both of its deltas at 0.
     */
    public long mLastSubmittedVideoToNativeInNanoseconds = 0L;
    public long mLastDownloadedInNanoseconds = 0L;
    @Nullable
    public String mRendererScheme;
    /**
     * Window for the next non-init download after a seek; the defaults of 0 and Long.MAX_VALUE let
     * any presentation time through.
     */
    public long mMinTimeStampInNanoseconds = 0L;
    public long mMaxTimeStampInNanoseconds = Long.MAX_VALUE;
    /**
     * Running totals since construction that feed the average-bitrate helpers; durations are added
     * in whole seconds per fragment.
     */
    public float mAccumulatedVideoBytes;
    public float mAccumulatedVideoDurationSeconds;
    public float mAccumulatedAudioBytes;
    public float mAccumulatedAudioDurationSeconds;
    public double mFramesPerSecond = 0.0D;
    public boolean isStarted = false;
    
    public DefaultDiagnosticDataCollector(@Nonnull PlaybackEventTransport playbackEventTransport)
    {
        // Binds the shared UI handler, media quality config and device resources singletons, with
        // a copy-on-write list to track pending notification tasks.
        this(Handlers.UIHandlerHolder.INSTANCE, playbackEventTransport, new CopyOnWriteArrayList(), MediaQualityConfig.INSTANCE, DeviceResources.Holder.INSTANCE);
    }
    
    private DefaultDiagnosticDataCollector(@Nonnull Handler uiHandler, 
    @Nonnull PlaybackEventTransport playbackEventTransport, 
    @Nonnull List<Runnable> uiListenersReferenceList, 
    @Nonnull MediaQualityConfig mediaQualityConfig, 
    @Nonnull DeviceResources deviceResources)
    {
        mDiagnosticUpdateListeners = new HashSet();
        mListenersLock = new Object();
        mDataPoints = new TreeSet();
        mErrorDataPoints = new TreeSet();
        mBufferingDataPoints = new TreeSet();
        mCdnSwitchedDataPoints = new TreeSet();
        mManifestRefreshDataPoints = new TreeSet();
        mAggregatedDataPoints = new TreeSet();
        mQualityScoreDataPoints = new TreeSet();
        mPlaybackEvents = new ConcurrentLinkedQueue();
        mBufferingCount = new AtomicInteger(0);
        mDecoderFrameDropCount = new AtomicInteger(0);
        mRendererFrameDropCount = new AtomicInteger(0);
        mUpscalerDiagnostics = new AtomicReference(null);
        mLiveLookbackMetadata = new AtomicReference(null);
        mIsLiveRestartPending = false;
        mVideoFragmentQualityCounter = new VideoFragmentQualityCounter();
        mHandler = Preconditions.checkNotNull(uiHandler, "uiHandler");
        mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
        // Registration happens here rather than in initialize, so transport handlers can run
        // before mContext has been set.
        this.mPlaybackEventTransport.registerEventBusHandler(this);
        mUIListenersReferenceList = ((List)Preconditions.checkNotNull(uiListenersReferenceList, "uiListenersReferenceList"));
        mConfig = Preconditions.checkNotNull(mediaQualityConfig, "mediaQualityConfig");
        mDeviceResources = Preconditions.checkNotNull(deviceResources, "deviceResources");
    }
    
    public void initialize(@Nonnull EventDispatcher eventBus, @Nonnull ContentSessionContext context)
    {
        mContentEventBus = eventBus;
        mContext = context;
        // The context is stored before registering, so handlers triggered by this bus find it
        // already set.
        eventBus.registerEventBusHandler(this);
        StreamIndex audioStreamIndex = mContext.mStreamSelections.mPrimaryAudioStreamAndQualityPair.mStreamIndex;
        
        // The length of the sorted quality-level array at the current consumption head is the
        // count, e.g. five audio levels give 5; video is counted the same way below.
        mAudioQualityCount = audioStreamIndex.getSortedQualityLevels(mContext.mState.getConsumptionHead(audioStreamIndex.getIndex())).length;
        
        StreamIndex videoStreamIndex = mContext.mStreamSelections.mVideoStream;
        mVideoQualityCount = videoStreamIndex.getSortedQualityLevels(mContext.mState.getConsumptionHead(videoStreamIndex.getIndex())).length;
        
        // Drops points left from an earlier session before isStarted lets the download handler
        // record again.
        clearDataPoints();
        isStarted = true;
    }
    
    public void shutdown()
    {
        // The download handler and the notification tasks use the same lock, so while shutdown
        // holds it no download is half recorded and no listener is mid-call; afterwards isStarted
        // false makes later downloads return early.
        synchronized (mListenersLock)
        {
            isStarted = false;
            if (mContentEventBus != null)
            {
                mContentEventBus.unregisterEventBusHandler(this);
            }
            mPlaybackEventTransport.unregisterEventBusHandler(this);
            clearDataPoints();
            // Cancels tasks still queued on the handler; tasks that already ran have removed
            // themselves from the list.
            for (Runnable r : mUIListenersReferenceList)
            {
                mHandler.removeCallbacks(r);
            }
            mUIListenersReferenceList.clear();
            mDiagnosticUpdateListeners.clear();
        }
    }
    
    /**
     * Each set is locked on its own monitor, as in addDataPoint; manifest-refresh and
     * quality-score points, the counters and the fragment quality counter are not reset here.
     */
    public final void clearDataPoints()
    {
        synchronized (mDataPoints)
        {
            mDataPoints.clear();
        }
        synchronized (mErrorDataPoints)
        {
            mErrorDataPoints.clear();
        }
        synchronized (mBufferingDataPoints)
        {
            mBufferingDataPoints.clear();
        }
        synchronized (mCdnSwitchedDataPoints)
        {
            mCdnSwitchedDataPoints.clear();
        }
        synchronized (mAggregatedDataPoints)
        {
            mAggregatedDataPoints.clear();
        }
        mPlaybackEvents.clear();
    }
    
    @Nullable
    public ContentSessionContext getContext()
    {
        return mContext;
    }
    
    @Nonnull
    public TreeSet<AggregatedDataPoint> getAggregatedDataPoints()
    {
        return mAggregatedDataPoints;
    }
    
    public int getAudioQualityCount()
    {
        return mAudioQualityCount;
    }
    
    public int getBufferingCount()
    {
        return mBufferingCount.get();
    }
    
    @Nonnull
    public TreeSet<BufferingDataPoint> getBufferingDataPoints()
    {
        return mBufferingDataPoints;
    }
    
    @Nonnull
    public TreeSet<CdnSwitchedDataPoint> getCdnSwitchedDataPoints()
    {
        return mCdnSwitchedDataPoints;
    }
    
    @Nonnull
    public TreeSet<DiagnosticDataPoint> getDiagnosticDataPoints()
    {
        return mDataPoints;
    }
    
    @Nullable
    public String getDrmScheme()
    {
        return mDrmScheme;
    }
    
    @Nonnull
    public TreeSet<ErrorDataPoint> getErrorDataPoints()
    {
        return mErrorDataPoints;
    }
    
    public double getFramesPerSecond()
    {
        return mFramesPerSecond;
    }
    
    public int getLastAudioBitrate()
    {
        return mLastAudioBitrate;
    }
    
    public int getLastVideoBitrate()
    {
        return mLastVideoBitrate;
    }
    
    public LiveLookbackMetadata getLiveLookbackMetadata()
    {
        return mLiveLookbackMetadata.get();
    }
    
    @Nonnull
    public TreeSet<ManifestRefreshDataPoint> getManifestRefreshDataPoints()
    {
        Preconditions.checkNotNull(mManifestRefreshDataPoints, "mManifestRefreshDataPoints");
        return mManifestRefreshDataPoints;
    }
    
    public double getMaxQualityScore()
    {
        // The top of the quality-score scale comes from the device's desired score, not from any
        // collected point.
        return mDeviceResources.getDesiredQualityScore();
    }
    
    public long getPlayHeadInNanos()
    {
        return mPlayHeadInNanoseconds;
    }
    
    @Nonnull
    public TreeSet<QualityScoreDataPoint> getQualityScoreDataPoints()
    {
        return mQualityScoreDataPoints;
    }
    
    @Nullable
    public String getRendererScheme()
    {
        return mRendererScheme;
    }
    
    public int getTotalDecoderDroppedCount()
    {
        return mDecoderFrameDropCount.get();
    }
    
    public int getTotalRendererDroppedCount()
    {
        return mRendererFrameDropCount.get();
    }
    
    public UpscalerDiagnostics getUpscalerDiagnostics()
    {
        return mUpscalerDiagnostics.get();
    }
    
    @Nonnull
    public VideoFragmentQualityCounter getVideoFragmentQualityCounter()
    {
        return mVideoFragmentQualityCounter;
    }
    
    public int getVideoQualityCount()
    {
        return mVideoQualityCount;
    }
    
    public void registerDiagnosticUpdateListener(@Nonnull DiagnosticUpdateListener listener)
    {
        synchronized (mListenersLock)
        {
            // checkNotNull throws NullPointerException on null, so the set never holds null.
            mDiagnosticUpdateListeners.add(Preconditions.checkNotNull(listener, "listener"));
        }
    }
    
    public void unregisterDiagnosticUpdateListener(@Nonnull DiagnosticUpdateListener listener)
    {
        synchronized (mListenersLock)
        {
            mDiagnosticUpdateListeners.remove(Preconditions.checkNotNull(listener, "listener"));
        }
    }
    
    @Subscribe
    public void handleAudioQualityChange(@Nonnull AudioQualityChangeEvent audioQualityChangeEvent)
    {
        mLastAudioBitrate = audioQualityChangeEvent.getBitrate();
        notifyListener();
    }
    
    @Subscribe
    public void handleBufferStartEvent(@Nonnull BufferStartEvent bufferStartEvent)
    {
        // Buffering during a pending live restart leaves no point and does not raise the count.
        if (mIsLiveRestartPending) {
            return;
        }
        addDataPoint(mBufferingDataPoints, new BufferingDataPoint(bufferStartEvent.mEventTimeStamp));
        mBufferingCount.addAndGet(1);
    }
    
    @Subscribe
    public void handleCdnSwitchedEvent(@Nonnull CdnSwitchedEvent cdnSwitchedEvent)
    {
        // Records the old and new CDN names plus the failover rule id at the event's time.
        addDataPoint(mCdnSwitchedDataPoints, new CdnSwitchedDataPoint(cdnSwitchedEvent.mEventTimeStamp, cdnSwitchedEvent.mOldContentUrl.cdnName, cdnSwitchedEvent.mNewContentUrl.cdnName, cdnSwitchedEvent.mFailoverRuleId));
        
        notifyListener();
    }
    
    @Subscribe
    public void handleFpsStatusEvent(@Nonnull ContentFpsEvent event)
    {
        mFramesPerSecond = event.getFramesPerSecond();
        notifyListener();
    }
    
    @Subscribe
    public void handleFragmentConsumed(@Nonnull ContentEventFragmentConsumed fragmentConsumed)
    {
        SmoothStreamingURI uri = fragmentConsumed.mURI;
        // Only video fragments are tallied, per bitrate; e.g. three consumed fragments at 3000000
        // bps leave 3000000 mapped to 3 and add 3 to the total sample count.
        if (uri.isVideo())
        {
            int bitrate = uri.mQuality.getBitrate();
            if (mVideoFragmentQualityCounter.mBitrateCountMap.containsKey(bitrate))
            {
                mVideoFragmentQualityCounter.mBitrateCountMap.put(bitrate, mVideoFragmentQualityCounter.mBitrateCountMap.get(bitrate).intValue() + 1);
            }
            else
            {
                mVideoFragmentQualityCounter.mBitrateCountMap.put(bitrate, 1);
            }
            mVideoFragmentQualityCounter.mTotalSampleCount++;
        }
    }
    
    @Subscribe
    public void handleFragmentDownloadFailed(@Nonnull RetriableContentEventError error)
    {
        SmoothStreamingURI uri = error.mSmoothStreamingUri;
        // Errors with no URI, on audio, on init fragments or with no quality level leave no point;
        // the point is placed at the fragment's presentation time, not at the time of the error.
        if (uri == null) {
            return;
        }
        if ((uri.isVideo()) && (!uri.isInitFragment()))
        {
            QualityLevel qualityLevel = uri.mQuality;
            if (qualityLevel != null)
            {
                TimeSpan timeSpan = new TimeSpan(uri.getPresentationTimeInNanos());
                addDataPoint(mErrorDataPoints, new ErrorDataPoint(timeSpan, qualityLevel.getBitrate()));
            }
        }
    }
    
    @Subscribe
    public void handleFragmentDownloadedEvent(@Nonnull ContentEventFragmentDownloaded fragmentDownloadEvent)
    {
        synchronized (mListenersLock)
        {
            // Returns early after shutdown and before initialize, when mContext may not be set.
            if (!isStarted)
            {
                DLog.logf("This event handler was/is being terminated. Skipping %s.", new Object[] { "handleFragmentDownloadedEvent" });
                return;
            }
            FragmentInformationHolder fragmentInfo = fragmentDownloadEvent.mFragmentInformationHolder;
            // Init fragments carry no media time, so they neither update the last downloaded time
            // nor use up the seek window.
            if (fragmentInfo.mIsInitFragment) {
                return;
            }
            long presentationTimeInNanos = fragmentInfo.mPresentationTimeInNanos;
            mLastDownloadedInNanoseconds = presentationTimeInNanos;
            // Checked against the window set by handleSeekEvents, which is reset right after so
            // only this first fragment can be rejected.
            boolean isOutsideSeekWindow = (presentationTimeInNanos < mMinTimeStampInNanoseconds) || (presentationTimeInNanos > mMaxTimeStampInNanoseconds);
            // The seek window only applies to the first fragment downloaded after a seek
            mMinTimeStampInNanoseconds = 0L;
            mMaxTimeStampInNanoseconds = Long.MAX_VALUE;
            if (isOutsideSeekWindow)
            {
                DLog.logf("Skipping uri: %s, time: %s nanoseconds", new Object[] { fragmentInfo, Long.valueOf(presentationTimeInNanos) });
                return;
            }
            // Both deltas stay 0 until a status event supplies a nonzero last-submitted time; e.g.
            // play head 10 s, last submitted 14 s and fragment 20 s give a playHeadDelta of 4 s
            // and a downloadDelta of 6 s.
            long playHeadDelta = 0L;
            long downloadDelta = 0L;
            if (mLastSubmittedVideoToNativeInNanoseconds != 0L)
            {
                playHeadDelta = Math.abs(mPlayHeadInNanoseconds - mLastSubmittedVideoToNativeInNanoseconds);
                downloadDelta = Math.abs(presentationTimeInNanos - mLastSubmittedVideoToNativeInNanoseconds);
            }
            Optional bitrateCap;
            Optional qualityDescription;
            if (fragmentInfo.mIsVideo)
            {
                MediaQuality mediaQuality = mContext.mState.mMediaQuality;
                VideoResolution maxResolution = mContext.getMaxResolution();
                String fourCC = mContext.mStreamSelections.mVideoStream.getFourCC();
                // The cap and description follow the session's current media quality and max
                // resolution; the description joins the resolution band and the quality with a
                // hyphen.
                bitrateCap = Optional.of(mConfig.getVideoStreamingBitrateCap(mediaQuality, maxResolution, fourCC));
                qualityDescription = Optional.of(String.format(Locale.US, "%s-%s", maxResolution.getResolutionBand().toString(), mediaQuality));
                mAccumulatedVideoBytes += (float)fragmentInfo.mDownloadChunkSize;
                // toSeconds truncates, so a 2.5 s fragment adds 2 s to the duration total.
                mAccumulatedVideoDurationSeconds += (float)TimeUnit.NANOSECONDS.toSeconds(fragmentInfo.mDurationInNanos);
            }
            else if (fragmentInfo.mIsAudio)
            {
                StreamIndex audioStreamIndex = mContext.mStreamSelections.mPrimaryAudioStreamAndQualityPair.mStreamIndex;
                // Takes the highest audio level at or below this fragment's bitrate at the
                // consumption head, and uses its format as the description.
                AudioQualityLevel audioQualityLevel = (AudioQualityLevel)audioStreamIndex.getQualityLevelLessThanEqual(mContext.mState.getConsumptionHead(audioStreamIndex.getIndex()), fragmentInfo.getBitrate());
                bitrateCap = Optional.absent();
                qualityDescription = Optional.of(audioQualityLevel.getAudioFormat().toString());
                mAccumulatedAudioBytes += (float)fragmentInfo.mDownloadChunkSize;
                mAccumulatedAudioDurationSeconds += (float)TimeUnit.NANOSECONDS.toSeconds(fragmentInfo.mDurationInNanos);
            }
            else
            {
                bitrateCap = Optional.absent();
                // Fragments that are neither video nor audio get no cap and no description.
                qualityDescription = bitrateCap;
            }
            DownloadStatistics downloadStatistics = fragmentDownloadEvent.mDownloadStatistics;
            // Bandwidth, throughput and latency come from the download's statistics; the point is
            // keyed by presentation time.
            addDataPoint(mDataPoints, new DiagnosticDataPoint(new TimeSpan(presentationTimeInNanos), fragmentInfo.getBitrate(), bitrateCap, qualityDescription, downloadStatistics.mBandwidthBps, downloadStatistics.mThroughputBps, playHeadDelta, downloadDelta, fragmentInfo.mFragmentType, fragmentInfo.mStreamType, downloadStatistics.mLatencyInNanoseconds));
            
            if (fragmentInfo.mIsVideo)
            {
                QoeDiagnosticInfo qoeDiagnosticInfo = mContext.mQoeEvaluator.getQoeDiagnosticInfo();
                // Aggregated QoE points are added only once the evaluator reports it has started.
                if (qoeDiagnosticInfo.isStarted)
                {
                    addDataPoint(mAggregatedDataPoints, new AggregatedDataPoint(new TimeSpan(presentationTimeInNanos), qoeDiagnosticInfo.getBandwidthBps(), qoeDiagnosticInfo.getLatencyMillis(), qoeDiagnosticInfo.getQoeValue()));
                }
                // Pairs the fragment's quality score with the average video plus audio Mbps
                // accumulated so far.
                addDataPoint(mQualityScoreDataPoints, new QualityScoreDataPoint(new TimeSpan(presentationTimeInNanos), fragmentInfo.getQualityScore(), getAvgVideoBitrateMbps() + getAvgAudioBitrateMbps()));
            }
            return;
        }
    }
    
    @Subscribe
    public void handleLiveLookbackMetadata(@Nonnull LiveLookbackMetadata liveLookbackMetadata)
    {
        mLiveLookbackMetadata.set(liveLookbackMetadata);
        notifyListener();
    }
    
    @Subscribe
    public void handleManifestRefreshEvent(@Nonnull ManifestRefreshEvent manifestRefreshEvent)
    {
        Preconditions.checkNotNull(manifestRefreshEvent, "manifestRefreshEvent");
        TimeSpan timeSpan = manifestRefreshEvent.mEventTimeStamp;
        Preconditions.checkNotNull(timeSpan, "timeSpan");
        addDataPoint(mManifestRefreshDataPoints, new ManifestRefreshDataPoint(timeSpan));
    }
    
    @Subscribe
    public void handleRestartPlaybackEvent(@Nonnull PlaybackRestartEvent restartEvent)
    {
        int type = restartEvent.getType();
        // Only these two restart types pause buffering records; every type is still queued and
        // notified below.
        if ((type == PlaybackRestartEvent.LIVE_KEY_ROTATION) || (type == PlaybackRestartEvent.LIVE_RESTART_ON_ORIGIN_FAILOVER)) {
            mIsLiveRestartPending = true;
        }
        mPlaybackEvents.add(restartEvent);
        notifyListener();
    }
    
    @Subscribe
    public void handleSeekEvents(@Nonnull SeekStartEvent seekStartEvent)
    {
        // Discards collected points and play-head state, so the download deltas stay 0 until the
        // next status event.
        clearDataPoints();
        mPlayHeadInNanoseconds = 0L;
        mLastSubmittedVideoToNativeInNanoseconds = 0L;
        long seekTimeInNanos = seekStartEvent.mTargetTimeStamp.mTimeNanoSeconds;
        long lastDownloadedInNanos = mLastDownloadedInNanoseconds;
        // The lower bound is 5 s before the target, and abs keeps it non-negative, e.g. a seek to
        // 3 s gives 2 s. The upper bound is the last downloaded time when the seek lands at or
        // before it, otherwise unbounded; e.g. seeking to 60 s after downloading up to 80 s gives
        // 55 to 80 s.
        mMinTimeStampInNanoseconds = Math.abs(seekTimeInNanos - SEEK_MARGIN_IN_NANOSECONDS);
        mMaxTimeStampInNanoseconds = mLastDownloadedInNanoseconds < seekTimeInNanos ? Long.MAX_VALUE : lastDownloadedInNanos;
        
        notifyListener();
    }
    
    @Subscribe
    public void handleStartPlaybackEvent(@Nonnull PlaybackStartEvent startEvent)
    {
        mRendererScheme = startEvent.mRendererScheme;
        mDrmScheme = startEvent.mDrmScheme;
        
        // Ends the live-restart state set by handleRestartPlaybackEvent, so buffer starts are
        // recorded again.
        mIsLiveRestartPending = false;
    }
    
    @Subscribe
    public void handleStatusEvent(@Nonnull StatusEvent statusEvent)
    {
        // Snapshot of the latest status: play head, period, last submitted video time and
        // cumulative drop counts, which replace the stored counts rather than adding to them.
        mPlayHeadInNanoseconds = statusEvent.mEventTimeStamp.mTimeNanoSeconds;
        mPeriodId = statusEvent.mLastPeriodId;
        mLastSubmittedVideoToNativeInNanoseconds = statusEvent.mLastSubmittedVideoToNativeInNanoseconds;
        mDecoderFrameDropCount.set(statusEvent.mRendererPerformanceData.getTotalCodecDropNum());
        mRendererFrameDropCount.set(statusEvent.mRendererPerformanceData.getTotalRenderDropNum());
        mUpscalerDiagnostics.set(statusEvent.mRendererPerformanceData.getUpscalerDiagnostics());
        
        notifyListener();
    }
    
    @Subscribe
    public void handleVideoQualityChange(@Nonnull VideoQualityChangeEvent videoQualityChangeEvent)
    {
        mLastVideoBitrate = videoQualityChangeEvent.getBitrate();
        notifyListener();
    }
    
    @Nullable
    public PlaybackEvent getQueuedPlaybackEvent()
    {
        // Removes and returns the oldest queued restart event, or null when none is queued.
        return mPlaybackEvents.poll();
    }
    
    private float getAvgAudioBitrateMbps()
    {
        long MEGA = 1048576L;
        // Bits over seconds times 2^20, using every byte accumulated so far; e.g. 2621440 bytes
        // over 10 s gives 2.0.
        return mAccumulatedAudioBytes * 8.0F / (mAccumulatedAudioDurationSeconds * (float)MEGA);
    }
    
    private float getAvgVideoBitrateMbps()
    {
        long MEGA = 1048576L;
        return mAccumulatedVideoBytes * 8.0F / (mAccumulatedVideoDurationSeconds * (float)MEGA);
    }
    
    public final <T extends DataPoint> void addDataPoint(@Nonnull TreeSet<T> dataPoints, @Nonnull T dataPoint)
    {
        synchronized (dataPoints)
        {
            // contains uses the set's ordering, so a point that compares equal to a stored one is
            // dropped and no notification is posted.
            if (dataPoints.contains(dataPoint)) {
                return;
            }
            dataPoints.add(dataPoint);
            // Holds the size at 500 by removing the lowest-ordered points first.
            while (dataPoints.size() > 500)
            {
                dataPoints.pollFirst();
            }
        }
        // Posted outside the set's lock, so the UI thread never waits on it.
        notifyListener();
    }
    
    public final void notifyListener()
    {
        Runnable notifyTask = new Runnable()
        {
            @Override
            public void run()
            {
                // The task removes itself first, so shutdown does not try to cancel a task that is
                // already running.
                mUIListenersReferenceList.remove(this);
                // Callbacks run on the handler's thread under mListenersLock, so they never
                // overlap with shutdown or with a download being recorded.
                synchronized (mListenersLock)
                {
                    for (DiagnosticUpdateListener listener : mDiagnosticUpdateListeners)
                    {
                        listener.diagnosticDataUpdated(DefaultDiagnosticDataCollector.this);
                    }
                }
            }
        };
        
        // Every posted task is recorded so shutdown can remove the ones still pending. Each task
        // removes itself when it runs, and shutdown clears the rest.
        mUIListenersReferenceList.add(notifyTask);
        mHandler.post(notifyTask);
    }
}
