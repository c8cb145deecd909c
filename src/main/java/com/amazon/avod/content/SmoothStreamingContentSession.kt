/*
 * Runs one adaptive-streaming content session from start to teardown. begin() builds a content URL
 * selector, acquires the manifest and wraps it as a RefreshableManifest, selects audio and video
 * streams, and builds the session context, accessor, ready-to-watch and protocol. It then starts
 * downloading and resolves the DRM protection header. For live manifests whose minimum update
 * period is positive and under a configured threshold, mRefreshManifestRunnable runs on the
 * refresh executor to re-acquire and merge the manifest, and it reschedules itself after some
 * errors. end() unregisters handlers, saves network history, stops the accessor and releases
 * stored content. begin, end and refreshManifest serialize on mStartStopMutex, and
 * mRefreshTaskLock guards the single pending refresh future.
 */
package com.amazon.avod.content

import amazon.android.config.ConfigurationValue

import com.amazon.avod.content.config.LiveStreamingPlaybackConfig
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig
import com.amazon.avod.content.dash.quality.heuristic.Heuristics
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig
import com.amazon.avod.content.downloading.ContentAccessor
import com.amazon.avod.content.downloading.ContentAccessorBase
import com.amazon.avod.content.downloading.ContentAccessorFactory
import com.amazon.avod.content.downloading.DefaultDownloadAvailabilityController
import com.amazon.avod.content.downloading.DownloadAvailabilityController
import com.amazon.avod.content.downloading.StreamingContentSessionDownloadAvailabilityController
import com.amazon.avod.content.downloading.caching.CacheContentAccessor
import com.amazon.avod.content.downloading.progressive.DownloadContentAccessor
import com.amazon.avod.content.downloading.streaming.StreamingContentAccessor
import com.amazon.avod.content.event.ContentEventSessionEnding
import com.amazon.avod.content.event.ContentEventSessionStarting
import com.amazon.avod.content.event.ContentManagementEventBus
import com.amazon.avod.content.event.ContentMetadataAcquiredEvent
import com.amazon.avod.content.event.FatalContentEventError
import com.amazon.avod.content.event.ManifestRefreshEvent
import com.amazon.avod.content.performance.PerformanceMonitor
import com.amazon.avod.content.readytowatch.ReadyToWatch
import com.amazon.avod.content.readytowatch.ReadyToWatchFactory
import com.amazon.avod.content.readytowatch.SmoothStreamingReadyToWatch
import com.amazon.avod.content.smoothstream.AdaptiveStreamingSessionProtocol
import com.amazon.avod.content.smoothstream.PlaybackSessionProtocolFactory
import com.amazon.avod.content.smoothstream.SampleStreamFactory
import com.amazon.avod.content.smoothstream.SmoothStreamingURI
import com.amazon.avod.content.smoothstream.StartAudioBitrateSelectionMode
import com.amazon.avod.content.smoothstream.StreamSelections
import com.amazon.avod.content.smoothstream.StreamSelector
import com.amazon.avod.content.smoothstream.StreamingUtils
import com.amazon.avod.content.smoothstream.manifest.Manifest
import com.amazon.avod.content.smoothstream.manifest.ManifestParser
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeaderWithValidation
import com.amazon.avod.content.smoothstream.manifest.QualityLevel
import com.amazon.avod.content.smoothstream.manifest.RefreshableImageStreamIndex
import com.amazon.avod.content.smoothstream.manifest.RefreshableManifest
import com.amazon.avod.content.smoothstream.manifest.RefreshableManifestValidator
import com.amazon.avod.content.smoothstream.manifest.RefreshableStreamIndex
import com.amazon.avod.content.smoothstream.manifest.StreamIndex
import com.amazon.avod.content.smoothstream.manifest.StreamType
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestAcquirerInterface
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface
import com.amazon.avod.content.smoothstream.manifest.acquisition.PsshFragmentAcquirer
import com.amazon.avod.content.smoothstream.manifest.resilience.MalformedManifestEventProxy
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamper
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory
import com.amazon.avod.content.smoothstream.storage.WriterScopedContentStore
import com.amazon.avod.content.urlvending.AudioTrackMetadata
import com.amazon.avod.content.urlvending.AudioVideoUrls
import com.amazon.avod.content.urlvending.ContentUrl
import com.amazon.avod.content.urlvending.ContentUrlSelector
import com.amazon.avod.content.urlvending.ContentUrlSelectorFactory
import com.amazon.avod.content.urlvending.ContentUrlSwitchingPolicyFactory
import com.amazon.avod.content.urlvending.QoeConfig
import com.amazon.avod.content.urlvending.QoeConfigInterface
import com.amazon.avod.content.urlvending.QoeEvaluatorFactory
import com.amazon.avod.content.urlvending.QoeEvaluatorInterface
import com.amazon.avod.content.urlvending.QoeEventTranslator
import com.amazon.avod.media.AudioFormat
import com.amazon.avod.media.MediaQuality
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.VideoResolution
import com.amazon.avod.media.framework.config.MediaConfigBase
import com.amazon.avod.media.framework.error.MediaException
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader
import com.amazon.avod.media.framework.network.NetworkHistoryManager
import com.amazon.avod.media.framework.profiling.MediaProfiler
import com.amazon.avod.media.playback.VideoSpecification
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDiagnosticEvent
import com.amazon.avod.playback.LifecycleProfiler
import com.amazon.avod.playback.PlaybackEventReporter
import com.amazon.avod.playback.PlaybackPerformanceReport
import com.amazon.avod.playback.PlaybackSessionProtocol
import com.amazon.avod.playback.PlaybackTimelineManager
import com.amazon.avod.playback.drm.DrmScheme
import com.amazon.avod.qahooks.PlaybackQAMetric
import com.amazon.avod.qahooks.QALog
import com.amazon.avod.qos.metadata.QOSEventName
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState
import com.amazon.avod.threading.Tickers
import com.amazon.avod.throughput.BandwidthStats
import com.amazon.avod.util.DLog
import com.amazon.avod.util.DataUnit
import com.google.common.base.Preconditions
import com.google.common.base.Stopwatch
import com.google.common.collect.ImmutableList
import com.google.common.collect.Lists
import com.google.common.collect.Range

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.LinkedList
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock

/**
 * Most collaborators arrive through the constructor, but the per-title inputs (video
 * specification, URLs, DRM scheme, parser) arrive later through initialize(). initialize() must
 * run before begin(), because begin() dereferences mAudioVideoUrls and mVideoSpecification.
 */
open class SmoothStreamingContentSession(
    mNetworkHistoryManager: NetworkHistoryManager,
    eventBus: ContentManagementEventBus,
    accessorFactory: ContentAccessorFactory,
    manifestAcquirer: ManifestAcquirerInterface,
    psshAudioFragmentAcquirer: PsshFragmentAcquirer,
    psshVideoFragmentAcquirer: PsshFragmentAcquirer,
    mSessionProtocolFactory: PlaybackSessionProtocolFactory,
    mReadyToWatchFactory: ReadyToWatchFactory,
    mStreamSelector: StreamSelector,
    mProfiler: MediaProfiler,
    scopedContentStore: WriterScopedContentStore,
    mClamperFactory: QualityLevelClamperFactory,
    mLibraryLoader: PlaybackNativeLibrariesLoader,
    mContentUrlSelectorFactory: ContentUrlSelectorFactory,
    mContentUrlSwitchingPolicyFactory: ContentUrlSwitchingPolicyFactory,
    mPerformanceMonitor: PerformanceMonitor,
    mHeuristics: Heuristics?,
    mConfig: SmoothStreamingPlaybackConfig,
    mLiveStreamingPlaybackConfig: LiveStreamingPlaybackConfig,
    mLifecycleProfiler: LifecycleProfiler,
    mLiveWindowDuration: LiveWindowDuration?,
    executorService: ScheduledExecutorService,
    mPlaybackEventReporter: PlaybackEventReporter,
    mManifestCapturer: ManifestCapturerInterface,
    mAppUid: Int,
    mLiveCacheExecutor: ScheduledExecutorService
) : ContentSession {

    /**
     * Built in initializeModels only while the session is not active. A later refreshManifest
     * therefore reuses the same accessor instead of replacing it. It stays null until begin()
     * reaches initializeModels, and most getters test exactly this field to enforce their "call
     * begin() first" rule.
     */
    @JvmField
    var mAccessor: ContentAccessor? = null
    /**
     * Chunk index in the primary audio stream at the resolved start time. initializeModels sets
     * it, and setProtectionHeader uses it to fetch the live audio PSSH fragment.
     */
    @JvmField
    var mAudioStartFragmentIndex: Int = 0
    /**
     * Set by initialize(). Its first content URL decides whether the session is treated as DASH,
     * and its encode id keys both manifest acquisition and content release.
     */
    @JvmField
    var mAudioVideoUrls: AudioVideoUrls? = null
    /**
     * Filled by initializeModels, either across all audio streams or only for the requested audio
     * FourCC (falling back to the configured default stream).
     */
    @JvmField
    var mAvailableAudioLanguages: Set<String>? = null
    /**
     * A fresh instance is created for the app uid on every initializeModels call. It is started
     * and stopped only when BandwidthStats.isSupported() is true.
     */
    @JvmField
    var mBandwidthStats: BandwidthStats? = null
    /**
     * Built in initializeModels, either from the intersected heuristics bitrate range or from the
     * server-configurable factory. It is then handed to the QoE evaluator and the session context.
     */
    @JvmField
    var mClamper: QualityLevelClamper? = null
    @JvmField
    var mContentUrlSetId: String? = null
    /**
     * Null until initializeModels runs. In begin() the content store may therefore receive null,
     * and selectStreams falls back to the video specification's quality while this is unset.
     */
    @JvmField
    var mContext: ContentSessionContext? = null
    @JvmField
    var mCurrentAudioLanguage: String? = null
    /**
     * Wall-clock time of the last initial acquisition or posted refresh event.
     * postManifestRefreshEvent advances mPlayerTimelineMillis by the time elapsed since this value
     * and then overwrites it.
     */
    @JvmField
    var mLastManifestRefreshTimeInMillis: Long = 0
    /**
     * Replaced only by acquireManifestAndInitializeModels; later refreshes mutate it in place. The
     * refresh runnable treats null as "not ready yet" and retries after the configured retry
     * delay.
     */
    @JvmField
    var mManifest: RefreshableManifest? = null
    @JvmField
    var mManifestParser: ManifestParser? = null

    /**
     * Contains the manifest refresh task which waits for a scheduled delay and then refreshes the manifest
     */
    @JvmField
    var mManifestRefreshFuture: ScheduledFuture<*>? = null
    /**
     * Derived from the video specification in begin(). end() skips the content-store release when
     * it is null.
     */
    @JvmField
    var mPlayableContent: PlayableContent? = null
    /**
     * Starts as the wall-clock time minus the manifest's availability start time. For example,
     * 1,000,000 ms now minus a start of 400,000 ms gives 600,000 ms. Each refresh event then adds
     * the elapsed wall-clock time.
     */
    @JvmField
    var mPlayerTimelineMillis: Long = 0
    /**
     * Created once while the session is inactive. A refreshManifest re-initializes and restarts
     * this same protocol rather than building a new one.
     */
    @JvmField
    var mProtocol: PlaybackSessionProtocol? = null
    @JvmField
    var mReadyToWatch: ReadyToWatch? = null
    /**
     * Non-null only for live streams with at least one content URL. Otherwise null is passed
     * straight into RefreshableManifest.refresh.
     */
    @JvmField
    var mRefresableManifestValidator: RefreshableManifestValidator? = null
    /**
     * Lets the manifest format metric be sent once per session unless per-refresh reporting is
     * enabled.
     */
    @JvmField
    var mReportedManifestFormat: Boolean = false
    @JvmField
    var mSelectedStreams: StreamSelections? = null
    @JvmField
    var mSessionType: ContentSessionType? = null
    /**
     * Recomputed on every selectStreams call. shouldSwitchAudioAdaptationSet only proceeds when it
     * is NETWORK_HISTORY_BASED.
     */
    @JvmField
    var mStartAudioBitrateSelectionMode: StartAudioBitrateSelectionMode? = null
    @JvmField
    var mStoragePath: File? = null
    /**
     * Captured by end() for non-live sessions before the accessor is stopped and disposed. The
     * size and last-available-time getters prefer it, so they keep answering after the session
     * ends.
     */
    @JvmField
    var mStoredContentInfo: StoredContentInfo? = null
    @JvmField
    var mVideoSpecification: VideoSpecification? = null
    /**
     * Chunk index in the video stream at the resolved start time. It seeds the consumption head
     * and the PSSH fragment fetches.
     */
    @JvmField
    var mVideoStartFragmentIndex: Int = 0

    /**
     * Set to true on a RETRY_STOP error, both in the refresh runnable and in
     * handleContentException. This class only ever sets it to true.
     */
    @Volatile
    @JvmField
    var mIsRestarting: Boolean = false
    /**
     * Monitor shared by begin, end, refreshManifest and the live cache ticker.
     * handleContentException calls end() while begin or refreshManifest already holds it, which
     * works because JVM monitors are reentrant.
     */
    @JvmField
    val mStartStopMutex: Any = Any()
    /**
     * Restarted on each live manifest acquisition and handed to the session context, so it
     * measures time since the latest live manifest arrived. end() stops it.
     */
    @JvmField
    val mManifestAcquiryStopwatch: Stopwatch = Stopwatch.createUnstarted(Tickers.ANDROID_TICKER)
    @JvmField
    var mContentUrlSelector: ContentUrlSelector? = null
    /**
     * Set by end(). Once it is true, begin and refreshManifest return immediately, so an ended
     * session cannot be restarted.
     */
    @JvmField
    var mIsCancelled: Boolean = false

    /**
     * Volatile because other threads read it. begin sets it last, and initializeModels reads it to
     * tell a first start from a refresh.
     */
    @Volatile
    @JvmField
    var mIsActive: Boolean = false

    /**
     * Set as the final step of end(). The refresh runnable, the live cache ticker and the PSSH
     * rejection handler check it to stop work after teardown.
     */
    @Volatile
    @JvmField
    var mIsShutdown: Boolean = false
    @JvmField
    var mDrmScheme: DrmScheme? = null

    /**
     * Guards [mManifestRefreshFuture], which is shared with the manifest refresh task thread.
     */
    @JvmField
    val mRefreshTaskLock: ReentrantLock = ReentrantLock()
    /**
     * Copied into the session context when it is created, and updated by
     * notifyPlayerBindStateChange.
     */
    @JvmField
    var mPlayerBindState: PlayerBindState = PlayerBindState.UNATTACHED
    @JvmField
    var mLastFatalError: ContentException? = null
    /**
     * Counts CDN errors in consecutive background refreshes and resets to zero on a successful
     * refresh and in end(). For example, with a maximum of 3, getAndIncrement returns 0, 1 and 2
     * for three rescheduled refreshes, and the fourth error falls through to the later branches.
     */
    @JvmField
    val mCdnErrorReceivedDuringManifestRefresh: AtomicInteger = AtomicInteger()

    /**
     * Availability start time used when a live start position is given as an encode time.
     */
    @Volatile
    @JvmField
    var mCachedAvailabilityStartTimeMillis: Long = 0L

    @JvmField
    val mNetworkHistoryManager: NetworkHistoryManager
    @JvmField
    val mAccessorFactory: ContentAccessorFactory
    @JvmField
    val mContentEventDispatcher: ContentManagementEventBus
    @JvmField
    val mManifestAcquirer: ManifestAcquirerInterface
    @JvmField
    val mPsshAudioFragmentAcquirer: PsshFragmentAcquirer
    @JvmField
    val mPsshVideoFragmentAcquirer: PsshFragmentAcquirer
    @JvmField
    val mSessionProtocolFactory: PlaybackSessionProtocolFactory
    @JvmField
    val mReadyToWatchFactory: ReadyToWatchFactory
    @JvmField
    val mStreamSelector: StreamSelector
    @JvmField
    val mProfiler: MediaProfiler
    @JvmField
    val mScopedContentStore: WriterScopedContentStore
    @JvmField
    val mClamperFactory: QualityLevelClamperFactory
    @JvmField
    val mLibraryLoader: PlaybackNativeLibrariesLoader
    /**
     * Wraps the event bus; begin() registers it and end() unregisters it. setListener stores the
     * listener on it.
     */
    @JvmField
    val mEventTranslator: SmoothStreamingContentSessionEventTranslator
    @JvmField
    val mContentUrlSelectorFactory: ContentUrlSelectorFactory
    @JvmField
    val mContentUrlSwitchingPolicyFactory: ContentUrlSwitchingPolicyFactory
    @JvmField
    val mPerformanceMonitor: PerformanceMonitor
    /**
     * Nullable. When it is null, QoE uses the default QoeConfig, the clamper comes from server
     * configuration, and bandwidth values saved at end are 0.
     */
    @JvmField
    val mHeuristics: Heuristics?
    @JvmField
    val mConfig: SmoothStreamingPlaybackConfig
    @JvmField
    val mLiveStreamingPlaybackConfig: LiveStreamingPlaybackConfig
    @JvmField
    val mLifecycleProfiler: LifecycleProfiler
    @JvmField
    val mLiveWindowDuration: LiveWindowDuration?
    @JvmField
    val mRefreshManifestExecutorService: ScheduledExecutorService
    @JvmField
    val mPlaybackEventReporter: PlaybackEventReporter
    @JvmField
    val mManifestCapturer: ManifestCapturerInterface
    @JvmField
    val mAppUid: Int

    /**
     * Manifest refresh configuration
     */
    @JvmField
    val mRefreshableManifestConfig: RefreshableManifestConfig
    /**
     * Random per session. It is passed to manifest acquisition and live PSSH fetches so their
     * requests can be correlated.
     */
    @JvmField
    val mContentSessionUUID: String
    /**
     * Fraction of the minimum update period treated as latency when a stale live manifest forces a
     * refresh.
     */
    @JvmField
    val mManifestDownloadFactor: Float
    /**
     * Registered in begin() once the URL selector exists; end() unregisters it and resets its
     * per-CDN stale counters.
     */
    @JvmField
    val mMalformedManifestEventProxy: MalformedManifestEventProxy
    /**
     * This and the next three flags are read once at construction, so later configuration changes
     * do not affect this session.
     */
    @JvmField
    val mShouldRefreshManifestInCdnError: Boolean
    @JvmField
    val mMaxNumberOfCdnErrorAllowedForManifestRefresh: Int
    @JvmField
    val mShouldRefreshManifestInError: Boolean
    @JvmField
    val mSuppressManifestRefreshFatalErrors: Boolean
    /**
     * Background refresh task. scheduleManifestRefresh schedules it, and it runs on
     * mRefreshManifestExecutorService.
     */
    @JvmField
    val mRefreshManifestRunnable: Runnable
    /**
     * Runs only the live cache ticker. end() calls shutdownNow on it, which interrupts the ticker
     * loop.
     */
    @JvmField
    val mLiveCacheExecutor: ScheduledExecutorService
    /**
     * Built from the heuristics' QoE config when heuristics exist. It is begun in begin(),
     * restarted on certain player binds, and ended through the translator in end().
     */
    @JvmField
    val mQoeEvaluator: QoeEvaluatorInterface
    @JvmField
    val mQoeEventTranslator: QoeEventTranslator
    @JvmField
    val mMediaQualityConfig: MediaQualityConfig
    /**
     * Quality applied by getBitrateCapBps before the player binds, but only for session types
     * listed in mSessionTypesToCapPrePlayerBind.
     */
    @JvmField
    val mQualityCapPrePlayerBind: MediaQuality?
    @JvmField
    val mSessionTypesToCapPrePlayerBind: Set<String>
    /**
     * Initialized in initializeModels with the manifest's period durations in milliseconds.
     */
    @JvmField
    var mPlaybackTimelineManager: PlaybackTimelineManager

    init {
        this.mNetworkHistoryManager = mNetworkHistoryManager
        this.mAccessorFactory = accessorFactory
        // The event bus is checked before anything depends on it. The event translator created
        // below also wraps the same bus.
        Preconditions.checkNotNull(eventBus, "eventBus")
        mContentEventDispatcher = eventBus
        mManifestAcquirer = manifestAcquirer
        mPsshAudioFragmentAcquirer = psshAudioFragmentAcquirer
        mPsshVideoFragmentAcquirer = psshVideoFragmentAcquirer
        this.mSessionProtocolFactory = mSessionProtocolFactory
        this.mReadyToWatchFactory = mReadyToWatchFactory
        this.mStreamSelector = mStreamSelector
        this.mProfiler = mProfiler
        mScopedContentStore = scopedContentStore
        this.mClamperFactory = mClamperFactory
        this.mLibraryLoader = mLibraryLoader
        mEventTranslator = SmoothStreamingContentSessionEventTranslator(eventBus)
        this.mContentUrlSelectorFactory = mContentUrlSelectorFactory
        this.mContentUrlSwitchingPolicyFactory = mContentUrlSwitchingPolicyFactory
        this.mPerformanceMonitor = mPerformanceMonitor
        this.mHeuristics = mHeuristics
        this.mConfig = mConfig
        this.mLiveStreamingPlaybackConfig = mLiveStreamingPlaybackConfig
        Preconditions.checkNotNull(mLifecycleProfiler, "lifecycleProfiler")
        this.mLifecycleProfiler = mLifecycleProfiler
        this.mLiveWindowDuration = mLiveWindowDuration
        Preconditions.checkNotNull(executorService, "refreshManifestExecutorService")
        mRefreshManifestExecutorService = executorService
        Preconditions.checkNotNull(mPlaybackEventReporter, "playbackEventReporter")
        this.mPlaybackEventReporter = mPlaybackEventReporter
        Preconditions.checkNotNull(mManifestCapturer, "manifestCapturer")
        this.mManifestCapturer = mManifestCapturer
        this.mAppUid = mAppUid
        // Both config objects are process-wide singletons held by their InstanceHolder companions.
        mRefreshableManifestConfig = RefreshableManifestConfig.InstanceHolder.INSTANCE

        mContentSessionUUID = UUID.randomUUID().toString()
        val validatorConfig = RefreshableManifestValidator.RefreshableManifestValidatorConfig.InstanceHolder.INSTANCE
        mManifestDownloadFactor = validatorConfig.getManifestReDownloadFactor()

        // The proxy gets the validator config so it can react to malformed or stale manifests
        // using the same thresholds.
        mMalformedManifestEventProxy = MalformedManifestEventProxy(
            eventBus,
            mConfig,
            validatorConfig
        )
        mShouldRefreshManifestInCdnError = mLiveStreamingPlaybackConfig.mShouldRefreshManifestInCdnError.getValue()
        mMaxNumberOfCdnErrorAllowedForManifestRefresh =
            mLiveStreamingPlaybackConfig.getMaxNumberOfCdnErrorAllowedForManifestRefresh()
        mShouldRefreshManifestInError = mLiveStreamingPlaybackConfig.mShouldRefreshManifestInError.getValue()
        mSuppressManifestRefreshFatalErrors = mRefreshableManifestConfig.mSuppressManifestRefreshFatalErrors.getValue()
        // Background refresh. It re-acquires the manifest, merges it into mManifest, and on
        // ContentException chooses a reschedule delay by error code.
        mRefreshManifestRunnable = object : Runnable {

            override fun run() {
                // end() has run, so nothing is scheduled and the executor is already shut down.
                if (mIsShutdown) {
                    DLog.warnf("Not scheduling manifest refresh as ContentSession has been shutdown")
                    return
                }

                // The manifest is not built yet. The task clears any pending future and retries
                // after the configured delay, 1000 ms by default.
                if (mManifest == null) {
                    DLog.warnf("Cannot refresh a 'null' manifest.")
                    val retryTaskDelay: Long = mRefreshableManifestConfig.mRetriableTaskDelayInMillis.getValue()
                    cancelFutureRefresh()
                    scheduleManifestRefresh(retryTaskDelay)
                    return
                }

                try {
                    // The future is cleared before acquiring the manifest because acquireManifest
                    // reschedules through scheduleManifestRefresh. That method refuses to schedule
                    // while an unfinished future has a delay no longer than the new one, and this
                    // running task's own future would always block it.
                    mRefreshTaskLock.lock()
                    try {
                        mManifestRefreshFuture = null
                    } finally {
                        mRefreshTaskLock.unlock()
                    }

                    // acquireManifest(true) also schedules the next refresh for live content, so a
                    // successful run keeps the refresh cycle going.
                    mManifest!!.refresh(
                        acquireManifest(true), mRefresableManifestValidator,
                        true, mContentUrlSelector!!.getCurrentContentUrl()
                    )
                    // A success ends any run of CDN errors, so the allowance starts over.
                    mCdnErrorReceivedDuringManifestRefresh.set(0)
                    postManifestRefreshEvent()
                } catch (ex: RefreshableManifestValidator.InvalidManifestRefreshOperationException) {
                    handleInvalidManifestRefreshOperationException(ex)
                } catch (ex: ContentException) {
                    DLog.warnf("manifest refresh exception %s", ex.message)
                    Preconditions.checkNotNull(ex, "exception")
                    val errorCode: ContentException.ContentError = ex.getErrorCode()
                    // Every refresh ContentException is captured and reported as a diagnostic
                    // event, whichever branch handles it afterwards.
                    mManifestCapturer.uploadFromException(ex)
                    mContentEventDispatcher.postEvent(
                        AloysiusDiagnosticEvent(
                            "UploadedManifestRefreshExceptionToS3",
                            "ContentException with error code: $errorCode",
                            AloysiusDiagnosticsState.Discrete
                        )
                    )

                    // RETRY_STOP marks the session as restarting. The latency passed equals the
                    // minimum update period, so the delay is max(0, P − P) = 0 and the refresh
                    // runs immediately, provided P is positive and under the threshold.
                    if (errorCode == ContentException.ContentError.RETRY_STOP) {
                        mIsRestarting = true
                        val manifest = mManifest!!
                        scheduleManifestRefreshIfNecessary(
                            manifest,
                            true,
                            manifest.mMinUpdatePeriod.getTotalMilliseconds()
                        )
                    } else if (ContentException.ContentError.LIVE_STALE_MANIFEST == errorCode) {
                        // For a stale manifest the latency is the period times the download
                        // factor. For example, a period of 2000 ms with factor 0.5 gives latency
                        // 1000, so the next refresh runs after 1000 ms.
                        val reDownloadPeriod: Long =
                            (mManifest!!.mMinUpdatePeriod.getTotalMilliseconds().toFloat()
                                    * mManifestDownloadFactor).toLong()
                        DLog.logf("refresh manifest with last load latency %d", reDownloadPeriod)
                        scheduleManifestRefreshIfNecessary(mManifest!!, true, reDownloadPeriod)
                    } else if (mShouldRefreshManifestInCdnError && errorCode == ContentException.ContentError.CDN_ERROR
                        && mCdnErrorReceivedDuringManifestRefresh.getAndIncrement() < mMaxNumberOfCdnErrorAllowedForManifestRefresh
                    ) {
                        val manifest = mManifest!!
                        scheduleManifestRefreshIfNecessary(
                            manifest,
                            true,
                            manifest.mMinUpdatePeriod.getTotalMilliseconds()
                        )
                    } else if (mShouldRefreshManifestInError) {
                        val manifest = mManifest!!
                        scheduleManifestRefreshIfNecessary(
                            manifest,
                            true,
                            manifest.mMinUpdatePeriod.getTotalMilliseconds()
                        )
                    } else if (!mSuppressManifestRefreshFatalErrors) {
                        // handleContentException posts a fatal error, ends the session and
                        // rethrows. The rethrow is caught here, so it does not escape the executor
                        // task.
                        try {
                            handleContentException(ex)
                        } catch (fatalException: ContentException) {
                            DLog.exceptionf(fatalException, "Fatal exception thrown during manifest refresh")
                        }
                    }
                }
            }
        }

        Preconditions.checkNotNull(mLiveCacheExecutor, "liveCacheExecutor")
        this.mLiveCacheExecutor = mLiveCacheExecutor

        // QoeConfig, used without construction, is the default applied when no heuristics are
        // supplied.
        val qoeConfig: QoeConfigInterface = if (mHeuristics == null) QoeConfig else mHeuristics.getQoeConfig()
        mQoeEvaluator = QoeEvaluatorFactory.newQoeEvaluator(qoeConfig)
        mQoeEventTranslator = QoeEventTranslator(mQoeEvaluator)
        mQoeEventTranslator.contentEventBus = mContentEventDispatcher
        // The QoE translator listens on the bus for the whole object lifetime until end()
        // unregisters it.
        mContentEventDispatcher.registerEventBusHandler(mQoeEventTranslator)

        mMediaQualityConfig = MediaQualityConfig.INSTANCE
        mQualityCapPrePlayerBind = mMediaQualityConfig.mQualityCapPrePlayerBind.getValue()
        mSessionTypesToCapPrePlayerBind = mMediaQualityConfig.mSessionTypesToCapQualityPrePlayerBind.getValue()
        // Created empty here; it only gets period data once initializeModels runs.
        mPlaybackTimelineManager = PlaybackTimelineManager()
    }

    /**
     * Stores the per-title inputs and must be called before begin(). drmScheme and manifestParser
     * must be non-null, and mAudioVideoUrls and mVideoSpecification must also be non-null, because
     * they are dereferenced here.
     */
    fun initialize(
        videoSpecification: VideoSpecification?, sessionType: ContentSessionType?,
        audioVideoUrls: AudioVideoUrls?, storagePath: File?, drmScheme: DrmScheme?,
        contentUrlSetId: String?, manifestParser: ManifestParser?
    ) {
        mVideoSpecification = videoSpecification
        mStoragePath = storagePath
        mSessionType = sessionType
        mAudioVideoUrls = audioVideoUrls
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme")
        mContentUrlSetId = contentUrlSetId

        // The validator exists only for live streams with at least one content URL. VOD and empty
        // URL lists refresh without validation.
        mRefresableManifestValidator = if (!mAudioVideoUrls!!.mContentUrls
                .isEmpty() && mVideoSpecification!!.isLiveStream()
        ) RefreshableManifestValidator(
            mPlaybackEventReporter,
            mContentEventDispatcher,
            mVideoSpecification!!
        ) else null

        mManifestParser = Preconditions.checkNotNull(manifestParser, "manifestParser")
    }

    /**
     * Converts the configured future buffer from seconds to milliseconds, using the live setting
     * for live streams. For example, 30 s gives 30,000 ms. The heuristics may influence the
     * configured value.
     */
    fun getMaxFrontBufferSizeMillis(heuristics: Heuristics?): Long {
        return if (mVideoSpecification!!.isLiveStream()) TimeUnit.SECONDS.toMillis(
            mLiveStreamingPlaybackConfig.getLiveStreamingFutureBufferSizeSeconds(heuristics).toLong()
        ) else TimeUnit.SECONDS.toMillis(
            mConfig.getStreamingFutureBufferSizeSeconds(heuristics).toLong()
        )
    }

    /**
     * Downloads or loads a manifest through the acquirer and times the download. For live content
     * it also schedules the next background refresh, using the download time as latency.
     */
    @Throws(ContentException::class)
    fun acquireManifest(useCache: Boolean): Manifest {
        mProfiler.start("ContentSession.begin.getManifest")

        val timer = Stopwatch.createUnstarted(Tickers.ANDROID_TICKER)
        timer.start()
        // A missing encode id is passed as an empty string rather than null.
        val encodeId: String = mAudioVideoUrls!!.mEncodeId ?: ""

        // Once a context exists, its effective session type takes precedence over the session type
        // given to initialize().
        val context = mContext
        val manifest: Manifest = mManifestAcquirer.getManifestFromUrl(
            mContentUrlSelector,
            encodeId,
            mStoragePath,
            mPlayableContent,
            if (context != null) context.getEffectiveSessionType() else mSessionType,
            useCache,
            mDrmScheme,
            mLifecycleProfiler,
            mContentSessionUUID, mVideoSpecification!!.mContentType
        )

        mProfiler.stop("ContentSession.begin.getManifest")
        // For live content the stopwatch restarts on every acquisition, so the context always sees
        // time since the newest manifest.
        if (mVideoSpecification!!.isLiveStream()) {
            mManifestAcquiryStopwatch.reset()
            mManifestAcquiryStopwatch.start()
        }

        val tookTimetoDownloadMillis: Long = timer.elapsed(TimeUnit.MILLISECONDS)
        // The proxy receives the download duration converted to nanoseconds.
        mMalformedManifestEventProxy.mLastSuccessfulManifestDownloadTimeNanos =
            TimeUnit.MILLISECONDS.toNanos(tookTimetoDownloadMillis)

        // For example, a minimum update period of 2000 ms and a 300 ms download schedule the next
        // refresh in 1700 ms. VOD passes shouldRefresh as false, so nothing is scheduled.
        scheduleManifestRefreshIfNecessary(manifest, mVideoSpecification!!.isLiveStream(), tookTimetoDownloadMillis)

        return manifest
    }

    /**
     * Initial manifest path used by begin(). It wraps every stream as refreshable, stores the
     * manifest, reports stitched-ad and format metrics, then builds the models.
     */
    @Throws(ContentException::class)
    fun acquireManifestAndInitializeModels() {
        // The cache is used only for live streams; VOD always requests a fresh manifest here.
        val originalManifest: Manifest = acquireManifest(mVideoSpecification!!.isLiveStream())

        Preconditions.checkNotNull(originalManifest, "originalManifest")
        Preconditions.checkNotNull(mContentEventDispatcher, "contentManagementEventBus")
        // Image streams get the image-specific refreshable index; all other stream types get the
        // generic one, keeping the manifest's stream order.
        val refreshableStreams: ArrayList<RefreshableStreamIndex> =
            Lists.newArrayListWithCapacity(originalManifest.getNumStreams())
        for (stream: StreamIndex in originalManifest.getStreams()) {
            refreshableStreams.add(
                if (stream.getType() == StreamType.IMAGE) RefreshableImageStreamIndex(
                    stream
                ) else RefreshableStreamIndex(stream)
            )
        }

        val refreshableManifest = RefreshableManifest(originalManifest, refreshableStreams, mContentEventDispatcher)
        mManifest = refreshableManifest
        mLastManifestRefreshTimeInMillis = System.currentTimeMillis()

        // The player timeline starts at the elapsed time since the manifest's availability start,
        // measured from this acquisition.
        mPlayerTimelineMillis = mLastManifestRefreshTimeInMillis - refreshableManifest.mAvailabilityStartTimeMillis
        val hasStitchedAds = String.format(Locale.US, "Has stitched ads: %b", refreshableManifest.hasStitchedAds())
        mPlaybackEventReporter.reportMetric(
            QOSEventName.PlaybackSession.toString(),
            "StreamMetaData", null, hasStitchedAds, null
        )

        val isLiveVideoSpec: Boolean = mVideoSpecification!!.isLiveStream()
        val isLiveManifest: Boolean = refreshableManifest.isDynamic()
        // A mismatch between the live flag and the manifest's dynamic flag is only logged and
        // reported as an error metric and a diagnostic event. Startup continues.
        if (isLiveVideoSpec != isLiveManifest) {
            val warningMsg = String.format(
                Locale.US,
                "Warning! Video Spec isLive = %s, Manifest isDynamic = %s. This may not be a fatal",
                isLiveVideoSpec, isLiveManifest
            )
            DLog.errorf(warningMsg)

            mPlaybackEventReporter.reportError(
                "manifest_error",
                warningMsg, ""
            )

            mContentEventDispatcher.postEvent(
                AloysiusDiagnosticEvent(
                    "Manifest-VideoSpec-Discrepancy", warningMsg,
                    AloysiusDiagnosticsState.Discrete
                )
            )
        }

        val isPatternTemplateManifest: Boolean? = refreshableManifest.isPatternTemplateManifest()
        // Reporting needs the master flag, and then either per-refresh reporting or no earlier
        // report in this session.
        if (mRefreshableManifestConfig.mEnableManifestFormatReporting.getValue()
            && (mRefreshableManifestConfig.mEnableManifestFormatReportingForEachManifestRefresh.getValue()
                    || !mReportedManifestFormat)
        ) {
            val isPatternTemplateManifestString =
                String.format(Locale.US, "isPatternTemplateManifest: %s", isPatternTemplateManifest)

            mPlaybackEventReporter.reportMetric(
                QOSEventName.PlaybackSession.toString(),
                "PatternTemplateManifest",
                null,
                isPatternTemplateManifestString,
                null
            )

            mContentEventDispatcher.postEvent(
                AloysiusDiagnosticEvent(
                    "PatternTemplateManifest",
                    isPatternTemplateManifestString, AloysiusDiagnosticsState.Discrete
                )
            )

            mReportedManifestFormat = true
        }
        initializeModels()
    }

    /**
     * Starts the session once. It returns early if the session is already active or was ended. A
     * ContentException during setup goes through handleContentException, which ends the session
     * and rethrows it unless the code is RETRY_STOP.
     */
    @Throws(MediaException::class)
    override fun begin() {
        synchronized(mStartStopMutex) {
            if (mIsCancelled || mIsActive) {
                return
            }
            mProfiler.start("ContentSession.begin")
            mProfiler.start("ContentSession.begin.loadLibraries")
            // This failure is thrown before the handler's try block, so it reaches the caller
            // without a fatal event or end().
            if (!mLibraryLoader.waitForInitialization()) {
                throw ContentException(
                    ContentException.ContentError.ERROR_LOADING_NATIVE_LIBRARIES,
                    "Failed to load the playback native libraries!", null, null
                )
            }
            mProfiler.stop("ContentSession.begin.loadLibraries")
            // The translator is registered before any work that can post events, so the listener
            // sees startup events.
            mEventTranslator.mEventBus.registerEventBusHandler(mEventTranslator)

            try {
                try {
                    Preconditions.checkNotNull(mAudioVideoUrls, "cannot have a null AudioVideoUrls.")
                    // The selector starts with the manifest switching policy. initializeModels
                    // later swaps in the fragment policy once models exist.
                    mContentUrlSelector = mContentUrlSelectorFactory.newContentUrlSelector(
                        mAudioVideoUrls,
                        mContentEventDispatcher,
                        mConfig.mIsHttpsFallbackAllowed.getValue(),
                        mVideoSpecification!!.isLiveStream(),
                        mVideoSpecification!!.isRapidRecapRequest(),
                        mContentUrlSetId
                    )
                    mContentUrlSelector!!.setContentUrlSwitchingPolicy(
                        mContentUrlSwitchingPolicyFactory.newContentUrlSwitchingPolicyForManifest()
                    )

                    DLog.logf(
                        "Starting ContentSession for %s using url %s, session type %s",
                        mVideoSpecification, mContentUrlSelector!!.getCurrentContentUrl(), mSessionType
                    )

                    Preconditions.checkNotNull(mContentUrlSelector, "contentUrlSelector")
                    // The proxy needs the selector before it is registered, so CDN-switch
                    // decisions have a target.
                    mMalformedManifestEventProxy.mContentUrlSelector = mContentUrlSelector
                    mMalformedManifestEventProxy.mContentEventDispatcher.registerEventBusHandler(mMalformedManifestEventProxy)

                    mQoeEventTranslator.contentUrlSelector = mContentUrlSelector

                    // QoE evaluation starts with the current content URL and the maximum front
                    // buffer in milliseconds.
                    mQoeEvaluator.begin(
                        mVideoSpecification!!,
                        getMaxFrontBufferSizeMillis(mHeuristics),
                        mNetworkHistoryManager,
                        mQoeEventTranslator,
                        mSessionType!!,
                        mContentUrlSelector!!.getCurrentContentUrl()
                    )

                    mPlayableContent = PlayableContent.newPlayableContent(mVideoSpecification)
                    // The config decides whether the manifest is acquired before or after the content store begins
                    if (mConfig.shouldUseManifestContentStore()) {
                        // The store is marked writable first, so the manifest acquired next can be
                        // stored. The context created by initializeModels is then non-null for the
                        // store's begin.
                        mScopedContentStore.mIsWritable.set(true)
                        acquireManifestAndInitializeModels()
                        mScopedContentStore.begin(mPlayableContent!!, mSessionType!!, mContentEventDispatcher, mContext!!)
                    } else {
                        // The session context is created later, in initializeModels.
                        mScopedContentStore.begin(mPlayableContent!!, mSessionType!!, mContentEventDispatcher, mContext)
                        acquireManifestAndInitializeModels()
                    }

                    // Downloading starts only after the accessor and context exist, because
                    // startDownloader dereferences both.
                    startDownloader()

                    // Only live-cache sessions run the ticker. It keeps moving the accessor's live
                    // point until a player binds.
                    if (mContext!!.mSessionType == ContentSessionType.LIVE_CACHE) {
                        startLiveCacheTicker()
                    }

                    // The header is set after the download starts, because live PSSH fetches use
                    // the start fragment indices and the context.
                    setProtectionHeader()

                    val context = mContext!!
                    // The first refresh event carries the timeline computed in
                    // acquireManifestAndInitializeModels.
                    mContentEventDispatcher.postEvent(
                        ManifestRefreshEvent(
                            context.mContent,
                            context.mSessionType,
                            TimeSpan.fromMilliseconds(mPlayerTimelineMillis)
                        )
                    )
                    QATriggerManifestSimulation.getInstance()

                    // must be set as the last operation
                    mIsActive = true
                } catch (ex: ContentException) {
                    // For RETRY_STOP the error is swallowed and mIsActive stays false. For any
                    // other code the session is ended and the exception rethrown.
                    handleContentException(ex)
                }
            } finally {
                // The begin timer stops in finally, so it also stops when an exception escapes.
                mProfiler.stop("ContentSession.begin")
            }
        }
    }

    /**
     * Builds the per-manifest models: audio languages, stream selection, clamper, resolution list,
     * session context, start position, accessor, ready-to-watch and protocol. It runs from begin()
     * and again from refreshManifest(), and mIsActive decides whether the accessor and protocol
     * are new or reused.
     */
    @Throws(ContentException::class)
    fun initializeModels() {
        mProfiler.start("ContentSession.begin.initializeModels")
        val manifest: RefreshableManifest = mManifest!!
        // With cross-format listing enabled, languages come from every audio stream. Otherwise
        // only streams of the requested FourCC are considered, falling back to the default
        // stream's FourCC when none match.
        mAvailableAudioLanguages = if (mConfig.mAllowListingLanguagesAcrossAudioFormats.getValue()) {
            manifest.getAvailableAudioLanguagesAcrossAudioStreams()
        } else {
            val audioFourCC: String = StreamSelector.convertAudioFormatToFourCC(mVideoSpecification!!.mAudioFormat)
            var audioLanguages: Set<String> = manifest.getAvailableAudioLanguages(audioFourCC)
            if (audioLanguages.isEmpty()) {
                val defaultAudioStream: String = mStreamSelector.mSmoothStreamingPlaybackConfig.mDefaultAudioStream.getValue()
                DLog.logf(
                    "Requested audio format %s does not exist in the manifest. Attempting to use default: %s",
                    audioFourCC, defaultAudioStream
                )
                audioLanguages = manifest.getAvailableAudioLanguages(defaultAudioStream)
            }
            audioLanguages
        }
        // On a refresh, selectStreams reads the media quality from the existing context state, so
        // quality carries over.
        mSelectedStreams = selectStreams()
        DLog.logf("Selected streams: %s", mSelectedStreams)

        val selectedStreams: StreamSelections = mSelectedStreams!!
        val videoStream: StreamIndex = selectedStreams.mVideoStream
        val audioStreamIndex: StreamIndex = selectedStreams.mPrimaryAudioStreamAndQualityPair.mStreamIndex
        mCurrentAudioLanguage = audioStreamIndex.getLanguage()
        // Both FourCC metrics go through the no-op QA log, so they have no effect on playback.
        QALog.NO_OP_QALOG
            .addMetric(
                PlaybackQAMetric.FOURCC,
                selectedStreams.mPrimaryAudioStreamAndQualityPair.mAudioQualityLevel.getFourCC()
            )
            .send()
        QALog.NO_OP_QALOG.addMetric(PlaybackQAMetric.FOURCC, videoStream.getFourCC()).send()

        val heuristics: Heuristics? = mHeuristics
        // The heuristics bounds are clamped (minimum at least 0, maximum at most
        // KILO_BIT_CEILING), scaled by BITS_IN_A_KILO_BIT, and intersected with the configured
        // range. For example, configured [200, 900] and scaled heuristics [500, 1500] give [500,
        // 900]. Scaled [1000, 1500] would make the lower end exceed the upper, so Range.closed
        // throws and the configured range is used.
        if (heuristics != null && heuristics.getHeuristicsPlaybackConfig() != null) {
            val heuristicsPlaybackConfig: HeuristicsPlaybackConfig = heuristics.getHeuristicsPlaybackConfig()
            val configuredBitrateRange: Range<Int> = mClamperFactory.mHeuristicConfig.mBitrateRange
            val minBitrate: Int = Math.max(heuristicsPlaybackConfig.getMinBitrateKbps(), 0) *
                    QualityLevelClamperFactory.BITS_IN_A_KILO_BIT
            val maxBitrate: Int = Math.min(
                heuristicsPlaybackConfig.getMaxBitrateKbps(),
                QualityLevelClamperFactory.KILO_BIT_CEILING
            ) * QualityLevelClamperFactory.BITS_IN_A_KILO_BIT
            val bitrateRange: Range<Int> = try {
                Range.closed(
                    Math.max(configuredBitrateRange.lowerEndpoint(), minBitrate),
                    Math.min(configuredBitrateRange.upperEndpoint(), maxBitrate)
                )
            } catch (e: IllegalArgumentException) {
                DLog.errorf("%s. Using G2S2 bitrate range values.", e)
                mClamperFactory.mHeuristicConfig.mBitrateRange
            }
            val heuristicConfig: ContentSessionConfiguration = mClamperFactory.mHeuristicConfig
            mClamper = QualityLevelClamper(
                manifest,
                bitrateRange,
                heuristicConfig.mHorizontalResolutionRange,
                heuristicConfig.mVerticalResolutionRange
            )
        } else {
            // Without heuristics playback config, the factory builds the clamper from the manifest
            // and server-side settings.
            mClamper = mClamperFactory.newServerConfigurableQualityLevelClamper(manifest)
        }
        mQoeEvaluator.setClamper(mClamper!!)
        val clamper: QualityLevelClamper = mClamper!!

        // A new BandwidthStats is created on each call, so a refresh replaces the instance that
        // startDownloader then starts.
        mBandwidthStats = BandwidthStats.newInstance(mAppUid)

        // One resolution per distinct consecutive valid quality level
        val resolutions = LinkedList<VideoResolution>()
        // Only adjacent duplicates are skipped, in the order getSortedQualityLevels returns. For
        // example, valid levels 1920x1080, 1920x1080, 1280x720 produce two entries. The same size
        // separated by a different one would appear twice.
        for (qualityLevel in videoStream.getSortedQualityLevels(0)) {
            val videoQualityLevel = qualityLevel as VideoQualityLevel
            if (clamper.isValidQualityLevel(videoQualityLevel)) {
                if (!resolutions.isEmpty()
                    && resolutions.getLast().getWidth() == videoQualityLevel.getMaxWidth()
                    && resolutions.getLast().getHeight() == videoQualityLevel.getMaxHeight()
                ) {
                    continue
                }
                resolutions.addLast(
                    VideoResolution(videoQualityLevel.getMaxWidth(), videoQualityLevel.getMaxHeight(), -1.0)
                )
            }
        }

        // The context gathers every model built so far and is the object later passed to the
        // accessor, protocol, ready-to-watch and events.
        val context: ContentSessionContext = ContentSessionContext.create(
            mPlayableContent!!,
            mVideoSpecification!!,
            mSessionType!!,
            manifest,
            mAudioVideoUrls!!,
            mSelectedStreams!!,
            resolutions.toTypedArray(),
            mConfig,
            mHeuristics,
            mManifestAcquiryStopwatch,
            mLiveStreamingPlaybackConfig,
            mStoragePath,
            mNetworkHistoryManager,
            mLiveWindowDuration,
            mBandwidthStats!!,
            mContentUrlSelector!!,
            mPlaybackEventReporter,
            mClamperFactory,
            mClamper!!,
            mPlayerBindState,
            mQoeEvaluator,
            mScopedContentStore.mDelegate.getContentStoreType(mSessionType)
        )
        mContext = context

        mPlaybackTimelineManager.init(manifest.getPeriodDurationsInMs())

        val state: ContentSessionState = context.mState
        val videoSpecification: VideoSpecification = mVideoSpecification!!

        // Initialize the consumption head to the proper location
        val playTimeNanos: Long
        val playTimeMillis: Long = videoSpecification.mEncodeTimeMs
        // A live start given as a positive encode time becomes media time plus the cached
        // availability start. For example, 5,000 ms media time plus 1,000 ms gives 6,000 ms, which
        // is 6,000,000,000 ns. Otherwise the specification's start time is used directly.
        if (videoSpecification.isLiveStream() && playTimeMillis > 0L) {
            val mediaTimeFromEncodeTimeMillis: Long =
                context.mStreamSelections.mVideoStream.getMediaTimeFromEncodeTimeMillis(playTimeMillis)
            Preconditions.checkState(videoSpecification.isLiveStream(), "UTC functions are supported for live only")
            mCachedAvailabilityStartTimeMillis = context.mManifest.getAvailabilityStartTimeMillis()
            playTimeNanos = TimeUnit.MILLISECONDS.toNanos(mediaTimeFromEncodeTimeMillis + mCachedAvailabilityStartTimeMillis)
        } else {
            playTimeNanos = videoSpecification.mStartTime.mTimeNanoSeconds
        }

        // The start time is first snapped to the media time window, then to a video stream
        // boundary that also fits the audio stream.
        val desiredStartTimeNanos: Long = StreamingUtils.resolveTimeToVideoStreamBoundary(
            state.resolveToMediaTimeWindowBoundary(playTimeNanos, videoSpecification.isLiveStream()),
            videoStream, audioStreamIndex
        )

        mVideoStartFragmentIndex = videoStream.getChunkIndexFromNanos(desiredStartTimeNanos)
        mAudioStartFragmentIndex = audioStreamIndex.getChunkIndexFromNanos(desiredStartTimeNanos)
        // The play position is the exact start of the chosen video chunk, not the requested time.
        // Both streams' consumption heads start at their own start chunk.
        context.mState.mPlayPositionInNanoseconds = videoStream.getChunkTimeInNanos(mVideoStartFragmentIndex)
        context.mState.updateConsumptionHead(videoStream.getIndex(), mVideoStartFragmentIndex)
        context.mState.updateConsumptionHead(audioStreamIndex.getIndex(), mAudioStartFragmentIndex)

        // From here on, URL switching uses the fragment policy. refreshManifest swaps back to the
        // manifest policy before re-acquiring.
        mContentUrlSelector!!.setContentUrlSwitchingPolicy(
            mContentUrlSwitchingPolicyFactory.newContentUrlSwitchingPolicyForFragment()
        )

        // The accessor is created only on first start. On a refresh, mIsActive is true and the
        // existing accessor is kept.
        if (!mIsActive) {
            val contentUrlSelector: ContentUrlSelector? = mContentUrlSelector
            // The accessor type is chosen by the session type's ordinal: ordinals 0, 1 and 3
            // stream, 2 and 5 download, 4 caches, and any other ordinal throws.
            val accessor: ContentAccessorBase = when (context.mSessionType.ordinal) {
                0, 1, 3 -> {
                    val heuristicsForDownloadControl: Heuristics? = context.mHeuristics
                    // Heuristics-driven download control requires the factory flag plus heuristics
                    // with a playback config; otherwise the default controller is used.
                    val controller: DownloadAvailabilityController =
                        if (mAccessorFactory.mSessionConfiguration.mHeuristicsDownloadControlsEnabled
                            && heuristicsForDownloadControl != null
                            && heuristicsForDownloadControl.getHeuristicsPlaybackConfig() != null
                        ) {
                            StreamingContentSessionDownloadAvailabilityController(
                                heuristicsForDownloadControl, context, mAccessorFactory.mEventDispatcher
                            )
                        } else {
                            DefaultDownloadAvailabilityController()
                        }
                    StreamingContentAccessor(
                        controller,
                        mAccessorFactory.mEventDispatcher,
                        mAccessorFactory.mDownloadTaskFactory,
                        mAccessorFactory.mDownloadService,
                        contentUrlSelector
                    )
                }
                2, 5 -> DownloadContentAccessor(
                    mAccessorFactory.mEventDispatcher,
                    mAccessorFactory.mDownloadTaskFactory,
                    mAccessorFactory.mFileSystem,
                    SmoothStreamingPlaybackConfig.INSTANCE,
                    mAccessorFactory.mDownloadService,
                    contentUrlSelector
                )
                4 -> CacheContentAccessor(
                    mAccessorFactory.mEventDispatcher,
                    mAccessorFactory.mDownloadTaskFactory,
                    SmoothStreamingPlaybackConfig.INSTANCE,
                    mAccessorFactory.mFileSystem,
                    mAccessorFactory.mDownloadService,
                    contentUrlSelector
                )
                else -> throw IllegalArgumentException("Unrecognized sessionType")
            }
            mAccessor = accessor
        }

        // The performance monitor is bound to the current accessor and state, including after a
        // refresh.
        mPerformanceMonitor.begin(mAccessor, context.mState, videoStream)

        val initialBandwidthEstimateKbps = mReadyToWatchFactory.mPlaybackConfig.getInitalBandwidthEstimateKbps()
        val initialBitrateKbps = mReadyToWatchFactory.mQualityDefaults.getVideoQuality(context).getBitrate()
        // A new ready-to-watch is built on every call, seeded with the configured initial
        // bandwidth estimate and the default video quality's bitrate.
        val readyToWatch = SmoothStreamingReadyToWatch(context, mAccessor!!)
        readyToWatch.mInitialBandwidthEstimationKbps = initialBandwidthEstimateKbps.toLong()
        readyToWatch.mInitialBitrateEstimationKbps = initialBitrateKbps.toLong()
        mReadyToWatch = readyToWatch

        // On first start the protocol is only built and initialized. On a refresh the existing
        // protocol is re-initialized with the new context and started at the end of the media time
        // window.
        if (!mIsActive) {
            val protocolFactory: PlaybackSessionProtocolFactory = mSessionProtocolFactory
            val sampleStreamFactory = SampleStreamFactory(
                protocolFactory.mMp4FragmentParser,
                protocolFactory.mContentTransport,
                protocolFactory.mDrmScheme
            )
            val protocol = AdaptiveStreamingSessionProtocol(
                protocolFactory.mContext,
                protocolFactory.mMp4FragmentParser,
                sampleStreamFactory,
                protocolFactory.mConfig,
                protocolFactory.mQualityConfiguration,
                protocolFactory.mContentTransport,
                protocolFactory.mPlaybackEventReporter
            )
            protocol.initialize(context, mAccessor, mReadyToWatch)
            mProtocol = protocol
        } else {
            val protocol: PlaybackSessionProtocol = mProtocol!!
            protocol.initialize(context, mAccessor, mReadyToWatch)
            protocol.start(
                TimeSpan(
                    context.mState.getMediaTimeWindowEndNanos()
                )
            )
        }

        mProfiler.stop("ContentSession.begin.initializeModels")
        // Posted on every call, so listeners also see a session-starting event after each explicit
        // refresh.
        mContentEventDispatcher.postEvent(
            ContentEventSessionStarting(mContext!!, mProtocol!!, mContentUrlSelector!!.getCurrentContentUrl())
        )
    }

    /**
     * Chooses the audio and video streams from the current manifest. The audio bitrate mode comes
     * from heuristics when network-history selection is enabled there, and from config otherwise.
     */
    @Throws(ContentException::class)
    fun selectStreams(): StreamSelections {
        val heuristicsPlaybackConfig: HeuristicsPlaybackConfig? = if (mHeuristics == null) null else mHeuristics.getHeuristicsPlaybackConfig()
        mStartAudioBitrateSelectionMode = if (heuristicsPlaybackConfig != null && heuristicsPlaybackConfig.isNetworkHistoryBasedAudioAdaptationSetSelectionEnabled()) {
            StartAudioBitrateSelectionMode.NETWORK_HISTORY_BASED
        } else {
            mConfig.mStartAudioBitrateSelectionMode.getValue()
        }

        val audioVideoUrls: AudioVideoUrls = mAudioVideoUrls!!
        val videoSpecification: VideoSpecification = mVideoSpecification!!
        // The first content URL decides DASH handling; an empty URL list makes this lookup throw.
        val isDash: Boolean = ContentUrl.isDashUrl(audioVideoUrls.mContentUrls.get(0))
        val context = mContext
        // An existing context supplies its current quality. Before that, AC_3_7_1 audio forces
        // HIGH, and any other format uses the specification's quality.
        val mediaQuality: MediaQuality? = if (context != null) {
            context.mState.mMediaQuality
        } else {
            if (videoSpecification.mAudioFormat == AudioFormat.AC_3_7_1) {
                MediaQuality.HIGH
            } else {
                videoSpecification.mMediaQuality
            }
        }

        return mStreamSelector.selectStreams(
            isDash,
            mManifest!!,
            mSessionType!!,
            videoSpecification.mAudioFormat,
            videoSpecification.mAudioLanguage,
            videoSpecification.mAudioTrackIds,
            videoSpecification.mPreferredAudioTrackIds,
            videoSpecification.mPrimaryAudioTrackId,
            mNetworkHistoryManager,
            mHeuristics,
            mStartAudioBitrateSelectionMode!!,
            mStoragePath,
            audioVideoUrls.mEncodeId,
            mPlayableContent!!,
            mediaQuality!!
        )
    }

    /**
     * Starts the accessor with the current context, then bandwidth stats where supported.
     */
    @Throws(ContentException::class)
    fun startDownloader() {
        mProfiler.start("ContentSession.begin.startDownloader")
        mAccessor!!.start(mContext)
        if (BandwidthStats.isSupported()) {
            mBandwidthStats!!.start()
        }
        mProfiler.stop("ContentSession.begin.startDownloader")
    }

    /**
     * Runs on the live-cache executor until the context reports it is bound to a player. On each
     * pass it notifies the accessor of the current window end, then sleeps for the configured
     * interval.
     */
    fun startLiveCacheTicker() {
        val liveCacheTickerInterval: Long = mConfig.mLiveCacheTickerInterval.getValue().getTotalMilliseconds()
        mLiveCacheExecutor.execute(object : Runnable {
            override fun run() {
                while (!mContext!!.mState.isBoundToPlayer()) {
                    try {
                        // The notification happens under the start/stop monitor and only before
                        // shutdown, so it cannot race with end() disposing the accessor.
                        synchronized(mStartStopMutex) {
                            if (!mIsShutdown) {
                                mAccessor!!.notifyLivePointUpdated(
                                    mContext!!.mState.getMediaTimeWindowEndNanos()
                                )
                            }
                        }
                        Thread.sleep(liveCacheTickerInterval)
                    } catch (ex: InterruptedException) {
                        // end() calls shutdownNow on this executor, which interrupts the sleep and
                        // ends the loop here.
                        DLog.warnf("LiveCache ticker interrupted: %s", ex)
                        break
                    }
                }
            }
        })
    }

    /**
     * Checks whether the primary audio fragment for a start time is already stored. The time is
     * resolved with the same window and stream-boundary steps initializeModels uses, so the
     * checked chunk matches the one playback would start from.
     */
    @Throws(ContentException::class)
    override fun verifyAudioCachedContent(startTimeNanos: Long): Boolean {
        Preconditions.checkState(mIsActive, "Must call begin() before verifying cached content")

        val selectedStreams: StreamSelections = mSelectedStreams!!
        val stream: StreamIndex = selectedStreams.mPrimaryAudioStreamAndQualityPair.mStreamIndex
        val videoStream: StreamIndex = selectedStreams.mVideoStream
        val context: ContentSessionContext = mContext!!

        val chunkIndex: Int = stream.getChunkIndexFromNanos(
            StreamingUtils.resolveTimeToVideoStreamBoundary(
                context.mState.resolveToMediaTimeWindowBoundary(
                    startTimeNanos, mVideoSpecification!!.isLiveStream()
                ), videoStream, stream
            )
        )

        // The URI targets the primary audio stream's selected quality level at the resolved chunk.
        val uriToVerify = SmoothStreamingURI(
            stream,
            selectedStreams.mPrimaryAudioStreamAndQualityPair.mAudioQualityLevel,
            chunkIndex,
            false
        )

        // The store delegate for this session type answers the availability query.
        return mScopedContentStore.getDelegate(
            context.mSessionType
        ).isFragmentAvailable(context, uriToVerify)
    }

    /**
     * Ends the session once under the start/stop monitor. It snapshots download sizes, tears down
     * event handlers and QoE, saves network history, stops the accessor, releases stored content
     * and the manifest, cancels refreshes and shuts both executors.
     */
    override fun end(shutdown: Boolean) {
        synchronized(mStartStopMutex) {
            // The ending event is posted before the cancelled check, so it is sent on every call,
            // including repeated ones.
            mContentEventDispatcher.postEvent(ContentEventSessionEnding(mPlayableContent, mSessionType!!))

            if (mIsCancelled) {
                return
            }
            val endingAccessor = mAccessor
            // The snapshot is taken before the accessor is stopped and disposed, so the size
            // getters stay valid for non-live sessions after end.
            if (endingAccessor != null && !mVideoSpecification!!.isLiveStream()) {
                mStoredContentInfo = StoredContentInfo(
                    endingAccessor.getRemainingNeededSizeInBytes(), endingAccessor.getTotalNeededSizeInBytes(),
                    TimeSpan(endingAccessor.getLastAvailableTimeInNanos())
                )
            }

            mIsCancelled = true
            mIsActive = false
            mProfiler.start("ContentSession.end")

            mEventTranslator.mEventBus.unregisterEventBusHandler(mEventTranslator)
            mMalformedManifestEventProxy.mContentEventDispatcher.unregisterEventBusHandler(mMalformedManifestEventProxy)
            // Proxy state is reset so a stale-manifest count from this session does not carry into
            // later use of the proxy.
            mMalformedManifestEventProxy.mConsecutiveStaleManifestCountPerCdn = 0
            mMalformedManifestEventProxy.mLastContentUrl = null
            mMalformedManifestEventProxy.mHasPerformedCdnSwitch = false
            mQoeEventTranslator.qoeEvaluator.end()
            val qoeContentEventBus = mQoeEventTranslator.contentEventBus
            if (qoeContentEventBus != null) {
                qoeContentEventBus.unregisterEventBusHandler(mQoeEventTranslator)
            }
            mPerformanceMonitor.end()
            // Interrupts the live cache ticker if it is still looping.
            mLiveCacheExecutor.shutdownNow()

            val accessor = mAccessor
            if (accessor != null) {
                val observedBandwidthBps: Int = accessor.getAverageVideoBandwidthBps()
                var encodedHeuristics: ByteBuffer? = null
                // Heuristics state is saved only for streaming sessions; a failure to read it is
                // logged and null is stored instead.
                if (ContentSessionType.isStreamingSession(mSessionType)) {
                    if (mHeuristics != null) {
                        try {
                            encodedHeuristics = mHeuristics.getState()
                        } catch (e: ContentException) {
                            DLog.errorf("Failed getting heuristics state with %s", e.message)
                        }
                    }
                }

                // Heuristics report bytes per second; these are converted to bits. For example,
                // 250,000 B/s becomes 2,000,000 bps. Without heuristics both values are 0.
                val bandwidthBitsPerSecond: Long =
                    if (mHeuristics != null) DataUnit.BYTES.toBits(mHeuristics.getBandwidthAverageBytesPerSecond().toFloat()) else 0L
                val bandwidthStandardDeviationBitsPerSecond: Long =
                    if (mHeuristics != null) DataUnit.BYTES.toBits(mHeuristics.getBandwidthStandardDeviationBytesPerSecond().toFloat()) else 0L

                // A non-positive observed bandwidth is stored as 1 bps
                mNetworkHistoryManager.setNetworkInfo(
                    if (observedBandwidthBps > 0) observedBandwidthBps else 1,
                    encodedHeuristics, bandwidthBitsPerSecond, bandwidthStandardDeviationBitsPerSecond
                )
                QALog.NO_OP_QALOG
                    .addMetric(PlaybackQAMetric.BANDWIDTH, bandwidthBitsPerSecond)
                    .addMetric(PlaybackQAMetric.BANDWIDTH_STDEV, bandwidthStandardDeviationBitsPerSecond)
                    .send()

                mProfiler.start("ContentSession.end.stopDownloader")
                // The accessor is stopped, passing the shutdown flag, before it is disposed.
                accessor.stop(shutdown)
                accessor.dispose()

                if (BandwidthStats.isSupported()) {
                    mBandwidthStats!!.stop()
                }

                mProfiler.stop("ContentSession.end.stopDownloader")
            }

            var encodeId: String? = null
            val context = mContext
            if (context != null) {
                encodeId = context.mAudioVideoUrls.mEncodeId
            }

            // Tell the content store that this content is no longer being downloaded
            try {
                val playableContent = mPlayableContent
                if (playableContent != null) {
                    // Deallocation errors from the store are ignored, so the rest of teardown
                    // still runs.
                    mScopedContentStore.end(mSessionType!!, playableContent, encodeId)
                }
            } catch (ex: ContentException) {
                // Swallow error for deallocation failure
            }

            // Only streaming sessions have their content released from storage at the end.
            if (ContentSessionType.isStreamingSession(mSessionType) && mPlayableContent != null) {
                mProfiler.start("ContentSession.end.deleteContent")
                mScopedContentStore.releaseContent(mSessionType, mStoragePath, mPlayableContent, encodeId)
                mProfiler.stop("ContentSession.end.deleteContent")
            }

            // The event bus is shut down only when end is asked to shut down, which
            // handleContentException always does.
            if (shutdown) {
                mContentEventDispatcher.shutdown()
            }

            val manifest = mManifest
            if (manifest != null) {
                manifest.release()
            }

            if (mVideoSpecification!!.isLiveStream()) {
                if (mManifestAcquiryStopwatch.isRunning) {
                    mManifestAcquiryStopwatch.stop()
                }

                // Live sessions cancel any pending background refresh; the executor shutdown below
                // stops further scheduling.
                cancelFutureRefresh()
            }

            // After shutdownNow, schedule and submit calls throw RejectedExecutionException, which
            // scheduleManifestRefresh and setProtectionHeader catch.
            mRefreshManifestExecutorService.shutdownNow()
            mManifestAcquirer.shutdown()
            mCdnErrorReceivedDuringManifestRefresh.set(0)

            // The parser handed to this session is reset when the session ends
            val manifestParser = mManifestParser
            if (manifestParser != null) {
                manifestParser.reset()
            }

            // Set last, so the refresh runnable and ticker only see shutdown after all teardown is
            // done.
            mIsShutdown = true
            mProfiler.stop("ContentSession.end")
        }
    }

    /**
     * Cancels the pending refresh with interruption. If another thread holds the lock, nothing is
     * cancelled and the call returns silently.
     */
    fun cancelFutureRefresh() {
        if (mRefreshTaskLock.tryLock()) {
            try {
                val refreshFuture = mManifestRefreshFuture
                if (refreshFuture != null) {
                    refreshFuture.cancel(true)
                    mManifestRefreshFuture = null
                }
            } finally {
                mRefreshTaskLock.unlock()
            }
        }
    }

    /**
     * Explicit refresh of an active session. It stops the protocol and accessor, re-acquires and
     * merges the manifest, rebuilds the models with the existing accessor and protocol, restarts
     * downloading and resolves the protection header again.
     */
    @Throws(MediaException::class)
    override fun refreshManifest() {
        synchronized(mStartStopMutex) {
            if (mIsCancelled || !mIsActive) {
                return
            }
            try {
                mProfiler.start("ContentSession.refreshManifest")

                // The protocol and accessor are stopped before the manifest changes, so no
                // download uses stale indexes.
                mProtocol!!.stop()
                mAccessor!!.stop(true)

                mContentUrlSelector!!.setContentUrlSwitchingPolicy(
                    mContentUrlSwitchingPolicyFactory.newContentUrlSwitchingPolicyForManifest()
                )

                DLog.logf("Refreshing ContentSession for %s using url %s, session type %s",
                    mVideoSpecification, mContentUrlSelector!!.getCurrentContentUrl(), mSessionType
                )

                // The pending background refresh is cancelled first; acquireManifest then
                // schedules a fresh one for live content.
                cancelFutureRefresh()
                mManifest!!.refresh(
                    acquireManifest(true),
                    mRefresableManifestValidator,
                    false,
                    mContentUrlSelector!!.getCurrentContentUrl()
                )
                postManifestRefreshEvent()

                // mIsActive is still true here, so initializeModels reuses the accessor and
                // restarts the protocol at the window end.
                initializeModels()

                startDownloader()

                setProtectionHeader()
            } catch (ex: RefreshableManifestValidator.InvalidManifestRefreshOperationException) {
                // Validation failures either end the session or schedule a retry, and they are not
                // rethrown to the caller.
                handleInvalidManifestRefreshOperationException(ex)
            } catch (ex: ContentException) {
                handleContentException(ex)
            } finally {
                mProfiler.stop("ContentSession.refreshManifest")
            }
        }
    }

    override fun getContext(): ContentSessionContext? {
        Preconditions.checkState(
            mContext != null,
            "Must call begin() before getContext()!"
        )
        return mContext
    }

    override fun getContentUrlSelector(): ContentUrlSelector {
        Preconditions.checkState(
            mContentUrlSelector != null, "Must call begin() before getContentUrlSelector()!"
        )
        return mContentUrlSelector!!
    }

    @Throws(ContentException::class)
    override fun getEncodedEncryptionHeader(): String? {
        Preconditions.checkState(
            mContext != null, "Must call begin() before getEncodedEncryptionHeader()!"
        )
        // The header comes from the session state, where setProtectionHeader stores it; it may be
        // null for clear content.
        val protectionHeader: ProtectionHeader? = mContext!!.mState.getVideoProtectionHeader()
        return if (protectionHeader == null) null else protectionHeader.getBase64EncodedData()
    }

    override fun getAudioDefaultKeyId(): ByteArray? {
        Preconditions.checkState(
            mSelectedStreams != null, "Must call begin() before getAudioDefaultKeyId()!"
        )
        return mSelectedStreams!!.mPrimaryAudioStreamAndQualityPair.mStreamIndex.getDefaultKeyId()
    }

    override fun getVideoDefaultKeyId(): ByteArray? {
        Preconditions.checkState(
            mSelectedStreams != null, "Must call begin() before getVideoDefaultKeyId()!"
        )
        return mSelectedStreams!!.mVideoStream.getDefaultKeyId()
    }

    override fun getEventDispatcher(): ContentManagementEventBus {
        return mContentEventDispatcher
    }

    override fun isEncryptedContent(): Boolean {
        Preconditions.checkState(
            mContext != null,
            "Must call begin() before isEncryptedContent()!"
        )
        return mContext!!.mManifest.isEncrypted()
    }

    override fun getConsumptionId(): String? {
        // This is null until begin() has created the content URL selector.
        return mContentUrlSelector?.getCurrentContentUrl()?.sessionId
    }

    override fun getPlaybackTimelineManager(): PlaybackTimelineManager {
        return mPlaybackTimelineManager
    }

    override fun getProtocol(): PlaybackSessionProtocol? {
        Preconditions.checkState(mProtocol != null, "Must call begin() before getProtocol()!")
        return mProtocol
    }

    /**
     * Converts the start of the media time window to epoch milliseconds, for live sessions only.
     * For example, a window start of 120,000,000,000 ns gives 120,000 ms, plus an availability
     * start of 1,000,000 ms gives 1,120,000 ms.
     */
    @Throws(ContentException::class)
    override fun getTimeWindowStartMillis(): Long {
        Preconditions.checkState(
            mAccessor != null,
            "Must call begin() before getTimeWindowStartMillis()!"
        )

        val state: ContentSessionState = mContext!!.mState
        Preconditions.checkState(
            state.mVideoSpecification.isLiveStream(),
            "May not call getEpochUTCTimeWindowStartMillis on non-live stream"
        )

        val availabilityStartTimeMillis: Long = state.getManifestAvailabilityStartTimeMillis()
        val startTimeMillis: Long =
            TimeUnit.NANOSECONDS.toMillis(state.getMediaTimeWindowStartNanos()) + availabilityStartTimeMillis
        return startTimeMillis
    }

    @Throws(ContentException::class)
    override fun getTimeWindowEndMillis(): Long {
        Preconditions.checkState(
            (mVideoSpecification != null) && (mManifest != null) && (mManifestAcquiryStopwatch != null)
                    && (mContext != null),
            "Must call begin() before getTimeWindowEndMillis()!"
        )

        val state: ContentSessionState = mContext!!.mState
        Preconditions.checkState(
            state.mVideoSpecification.isLiveStream(),
            "May not call getEpochUTCTimeWindowEndMillis on non-live stream"
        )

        // Same conversion as the start time, applied to the end of the media time window.
        val mediaTimeWindowEndNanos: Long = state.getMediaTimeWindowEndNanos()
        val availabilityStartTimeMillis: Long = state.getManifestAvailabilityStartTimeMillis()
        val endTimeMillis: Long =
            TimeUnit.NANOSECONDS.toMillis(mediaTimeWindowEndNanos) + availabilityStartTimeMillis
        return endTimeMillis
    }

    override fun getCurrentAudioLanguage(): String? {
        Preconditions.checkState(
            mAccessor != null,
            "Must call begin() before getCurrentAudioLanguage()!"
        )
        return mCurrentAudioLanguage
    }

    override fun getAvailableAudioLanguages(): Set<String>? {
        Preconditions.checkState(
            mAccessor != null,
            "Must call begin() before getAvailableAudioLanguages()!"
        )
        return mAvailableAudioLanguages
    }

    override fun isActive(): Boolean {
        return mIsActive
    }

    override fun setListener(listener: ContentSessionEventListener?) {
        mEventTranslator.mListener = listener
    }

    override fun getReadyToWatch(): ReadyToWatch? {
        Preconditions.checkState(
            mReadyToWatch != null,
            "Must call begin() before getReadyToWatch()!"
        )
        return mReadyToWatch
    }

    override fun setPlaybackPerformanceReport(performanceReport: PlaybackPerformanceReport?) {
        Preconditions.checkState(
            mContext != null,
            "Must call begin() before setPlaybackPerformanceReport()!"
        )
        mPerformanceMonitor.setPlaybackPerformanceReport(performanceReport)
    }

    override fun setPlaybackRestrictedToBufferedContent(playbackRestrictedToBufferedContent: Boolean) {
        Preconditions.checkState(
            (mContext != null) && (mAccessor != null),
            "Must call begin() before setPlaybackRestrictedToBufferedContent()!"
        )
        // The accessor caches buffer limits derived from this flag, so it is notified right after
        // the state changes.
        mContext!!.mState.mIsPlaybackRestrictedToBufferedContent = playbackRestrictedToBufferedContent

        // The accessor needs to be notified if the limits around the buffer change
        mAccessor!!.onContentContextChanged()
    }

    /**
     * Returns true only for DASH VOD streaming sessions with switching enabled and network-history
     * audio selection, and only when a fresh selection would change the audio bitrate.
     */
    override fun shouldSwitchAudioAdaptationSet(): Boolean {
        Preconditions.checkState(
            mSelectedStreams != null,
            "Must call begin() before shouldDownshiftAudioAdaptationSet()!"
        )

        if (!ContentSessionType.isStreamingSession(mSessionType)) {
            return false
        }

        // The audio track selection logic only takes effect for VOD sessions
        if (mVideoSpecification!!.isLiveStream()) {
            return false
        }

        // Only selected in dash pipeline
        if (!ContentUrl.isDashUrl(mAudioVideoUrls!!.mContentUrls.get(0))) {
            return false
        }

        // bitrate based audio adaptation has to be enabled
        if (!mConfig.mAudioAdaptationSetSwitchingEnabled.getValue()) {
            return false
        }

        if (mStartAudioBitrateSelectionMode != StartAudioBitrateSelectionMode.NETWORK_HISTORY_BASED) {
            return false
        }

        // Stream selection errors are logged and treated as "no switch", so playback continues on
        // the current audio.
        val newSelectedStreams: StreamSelections
        try {
            newSelectedStreams = selectStreams()
        } catch (e: ContentException) {
            DLog.exceptionf(
                e,
                "StreamSelector threw exception while detecting audio downshift, proceeding with playback"
            )

            return false
        }

        // Each side compares the bitrate of the first sorted quality level at chunk 0 of its
        // primary audio stream.
        val currentBandwidthBitsPerSecond =
            mSelectedStreams!!.mPrimaryAudioStreamAndQualityPair.mStreamIndex.getSortedQualityLevels(0)[0].getBitrate()

        val newBandwidthBitsPerSecond =
            newSelectedStreams.mPrimaryAudioStreamAndQualityPair.mStreamIndex.getSortedQualityLevels(0)[0].getBitrate()
        return newBandwidthBitsPerSecond != currentBandwidthBitsPerSecond
    }

    override fun getBitrateCapBps(): Int {
        Preconditions.checkState(
            (mSelectedStreams != null) && (mContext != null),
            "Must call begin() before getBitrateCapBps()!"
        )
        val context: ContentSessionContext = mContext!!
        val state: ContentSessionState = context.mState

        // Pre-bind capping applies only when the session type's name is in the configured set and
        // the state asks for the cap; otherwise the state's current quality is used.
        val playbackQuality: MediaQuality? =
            if (mSessionTypesToCapPrePlayerBind.contains(context.mSessionType.name)
                && state.shouldUseQualityCap()
            ) mQualityCapPrePlayerBind else state.mMediaQuality
        val resolutionCap = context.getMaxResolution()
        val videoFourCC: String = mSelectedStreams!!.mVideoStream.getFourCC()

        // The cap depends on quality, the context's maximum resolution and the video FourCC.
        return mMediaQualityConfig.getVideoStreamingBitrateCap(playbackQuality, resolutionCap, videoFourCC)
    }

    override fun getResolutionCap(targetBitrate: Int): QualityLevel? {
        Preconditions.checkState(
            mSelectedStreams != null && mContext != null,
            "Must call begin() before getResolutionCap()!"
        )
        val videoStream: StreamIndex = mSelectedStreams!!.mVideoStream

        // The search starts at the video stream's current consumption head, so the result reflects
        // the levels available there.
        val consumptionHead: Int =
            mContext!!.mState.getConsumptionHead(videoStream.getIndex())
        // A negative target is treated as 0; the result is the level whose bitrate is at least the
        // target.
        val minAllowedBitrate: Int = if (targetBitrate < 0) 0 else targetBitrate
        return videoStream.getQualityLevelGreaterThanEqual(consumptionHead, minAllowedBitrate)
    }

    override fun setVideoQualityOverride(qualityLevel: QualityLevel?) {
        Preconditions.checkState(
            mContext != null,
            "Must call begin() before setVideoQualityOverride()!"
        )
        mContext!!.mState.mQualityLevel = qualityLevel
    }

    /**
     * Returns the URL of the first audit ping whose reporting agency matches, ignoring case. It
     * returns null when the URLs, rendition or ping list are missing.
     */
    override fun getAuditPingUrl(agencyName: String?): String? {
        val adAgencyName: String = Preconditions.checkNotNull(agencyName, "adAgencyName")
        val audioVideoUrls = mAudioVideoUrls ?: return null
        val returnedTitleRendition = audioVideoUrls.mReturnedTitleRendition ?: return null
        val auditPings = returnedTitleRendition.auditPings ?: return null
        for (auditPing in auditPings) {
            if (adAgencyName.equals(auditPing.adReportingAgency, ignoreCase = true)) {
                return auditPing.url
            }
        }
        return null
    }

    override fun getAudioTrackMetadataList(): ImmutableList<AudioTrackMetadata> {
        Preconditions.checkNotNull(mAudioVideoUrls, "AudioVideoUrls is null inside ContentSession")
        return mAudioVideoUrls!!.mAudioTrackMetadataList
    }

    override fun getAudioVideoUrls(): AudioVideoUrls? {
        return mAudioVideoUrls
    }

    override fun isFullyDownloadedFromNanos(timeNanos: Long): Boolean {
        Preconditions.checkState(
            mAccessor != null, "Must call begin() before isFullyDownloadedFrom()!"
        )
        return mAccessor!!.isFullyDownloadedFromNanos(timeNanos)
    }

    override fun getDownloadedTimeAfterPositionInNanos(timeNanos: Long): Long {
        Preconditions.checkState(
            mAccessor != null, "Must call begin() before getDownloadedTimeAfterPosition()!"
        )
        return mAccessor!!.getDownloadedTimeAfterPositionInNanos(timeNanos)
    }

    /**
     * Collects the sorted quality levels of every supported audio stream for the language, with no
     * audio-format limit. Levels from several streams are concatenated in stream order.
     */
    override fun getQualityLevelsForGivenAudioStream(language: String?): List<QualityLevel> {
        Preconditions.checkState(
            mManifest != null,
            "Must call begin() before getQualityLevelsForGivenAudioStream()!"
        )
        val qualityLevels: MutableList<QualityLevel> = ArrayList()
        for (streamIndex in mStreamSelector.getSupportedAudioStreams(mManifest!!, AudioFormat.MAX, language)) {
            qualityLevels.addAll(Arrays.asList(*streamIndex.getSortedQualityLevels(0)))
        }
        return qualityLevels
    }

    /**
     * After end() has stored a snapshot, the snapshot wins over the accessor, which has already
     * been disposed.
     */
    override fun getLastAvailableTime(): TimeSpan {
        Preconditions.checkState(mAccessor != null, "Must call begin() before getLastAvailableTime()!")
        val storedContentInfo = mStoredContentInfo
        return if (storedContentInfo != null) {
            storedContentInfo.mLastAvailableTime
        } else {
            TimeSpan(mAccessor!!.getLastAvailableTimeInNanos())
        }
    }

    override fun getRemainingNeededSizeInBytes(): Long {
        Preconditions.checkState(mAccessor != null, "Must call begin() before getRemainingNeededSizeInBytes()!")
        val storedContentInfo = mStoredContentInfo
        return if (storedContentInfo != null) {
            storedContentInfo.mRemainingNeededSizeInBytes
        } else {
            mAccessor!!.getRemainingNeededSizeInBytes()
        }
    }

    override fun getTotalNeededSizeInBytes(): Long {
        Preconditions.checkState(mAccessor != null, "Must call begin() before getTotalNeededSizeInBytes()!")
        val storedContentInfo = mStoredContentInfo
        return if (storedContentInfo != null) {
            storedContentInfo.mTotalNeededSizeInBytes
        } else {
            mAccessor!!.getTotalNeededSizeInBytes()
        }
    }

    override fun isRestarting(): Boolean {
        return mIsRestarting
    }

    override fun getLastFatalError(): ContentException? {
        return mLastFatalError
    }

    /**
     * Reports the error, then ends the session with shutdown and rethrows. RETRY_STOP is the only
     * exception: it marks the session restarting and returns normally.
     */
    @Throws(ContentException::class)
    fun handleContentException(ex: ContentException) {
        // The error type is fixed to FATAL_ERROR, so stopPlayback starts true and only the
        // RETRY_STOP check below clears it.
        val streamingContextErrorType: ErrorType = ErrorType.FATAL_ERROR
        Preconditions.checkNotNull(ex, "exception")
        val errorCode: ContentException.ContentError = ex.getErrorCode()
        mManifestCapturer.uploadFromException(ex)

        mContentEventDispatcher.postEvent(
            AloysiusDiagnosticEvent(
                "UploadedManifestRefreshExceptionToS3",
                "ContentException with error code: $errorCode",
                AloysiusDiagnosticsState.Discrete
            )
        )

        var stopPlayback: Boolean = streamingContextErrorType == ErrorType.FATAL_ERROR
        // If a RETRY_STOP return is seen try to start from origin again
        if (errorCode == ContentException.ContentError.RETRY_STOP) {
            DLog.warnf("Swallowing content exception as a stop in retries indicates origin failover trigger")
            mIsRestarting = true
            stopPlayback = false
        }

        if (stopPlayback) {
            // The error is recorded before end(), so getLastFatalError already returns it to
            // listeners reacting to the fatal event.
            mLastFatalError = ex
            postFatalError(ex)
            end(true)
            throw (ex)
        }
    }

    /**
     * Fatal validation errors end the session unless suppressed by config; all others schedule a retried refresh.
     */
    fun handleInvalidManifestRefreshOperationException(ex: RefreshableManifestValidator.InvalidManifestRefreshOperationException) {
        val message: String = String.format(
            Locale.US,
            "invalid manifest refresh exception, message: %s, errorType: %s",
            ex.message, ex.mErrorType
        )
        DLog.warnf(message)

        mManifestCapturer.uploadFromException(ex)
        mContentEventDispatcher.postEvent(
            AloysiusDiagnosticEvent(
                "UploadedManifestRefreshExceptionToS3", message,
                AloysiusDiagnosticsState.Discrete
            )
        )

        // end(true) can run here from the refresh executor thread; it takes the start/stop monitor
        // like any other caller.
        if (ex.mIsFatal && !mRefreshableManifestConfig.mSuppressManifestValidationFatalErrors.getValue()) {
            postFatalError(ex)
            end(true)
        } else {
            // Non-fatal or suppressed failures retry after the configured delay, 1000 ms by
            // default, replacing any pending refresh.
            val retryTaskDelay: Long = mRefreshableManifestConfig.mRetriableTaskDelayInMillis.getValue()
            cancelFutureRefresh()
            scheduleManifestRefresh(retryTaskDelay)
        }
    }

    /**
     * For encrypted manifests, resolves the video and secondary protection headers, stores them in
     * the session state and posts a metadata event carrying the encoded video header.
     */
    @Throws(ContentException::class)
    fun setProtectionHeader() {
        val manifest: RefreshableManifest = mManifest!!
        if (manifest.isEncrypted()) {
            var videoProtectionHeader: ProtectionHeader? = null
            var secondaryProtectionHeader: ProtectionHeader? = null
            if (mVideoSpecification!!.isLiveStream()) {
                mProfiler.start("ContentSession.downloadLivePsshFragment")
                try {
                    // Video and audio PSSH fragments are fetched in parallel on the refresh
                    // executor, using the start fragment indices from initializeModels.
                    val videoPssh: Future<ProtectionHeader?> = mRefreshManifestExecutorService.submit(Callable<ProtectionHeader?> {
                        mPsshVideoFragmentAcquirer.getProtectionHeaderFromFragment(
                            mVideoStartFragmentIndex, mContentUrlSelector!!, mContext!!, true,
                            mContentSessionUUID
                        )
                    })
                    val audioPssh: Future<ProtectionHeader?> = mRefreshManifestExecutorService.submit(Callable<ProtectionHeader?> {
                        mPsshAudioFragmentAcquirer.getProtectionHeaderFromFragment(
                            mAudioStartFragmentIndex, mContentUrlSelector!!, mContext!!, false,
                            mContentSessionUUID
                        )
                    })

                    // Wait up to 10 seconds for each PSSH fragment
                    videoProtectionHeader = videoPssh.get(10, TimeUnit.SECONDS)
                    secondaryProtectionHeader = audioPssh.get(10, TimeUnit.SECONDS)
                    // Without a video PSSH, fall back to the manifest's PSSH for both tracks
                    if (videoProtectionHeader == null) {
                        videoProtectionHeader = StreamingUtils.getPsshPayloadFromManifest(manifest)
                        secondaryProtectionHeader = videoProtectionHeader
                    }
                    // With neither a fragment header nor a manifest header, live playback cannot
                    // proceed.
                    if (videoProtectionHeader == null) {
                        throw ContentException(
                            ContentException.ContentError.CANNOT_GET_PROTECTION_HEADER,
                            "ERROR getting live content videoprotection header", null, null
                        )
                    }
                } catch (e: InterruptedException) {
                    // Failures are unwrapped: a ContentException cause is rethrown as is, and any
                    // other failure becomes UNKNOWN_ERROR with the cause's message, or the
                    // wrapper's message when there is no cause.
                    val cause: Throwable? = e.cause
                    if (cause is ContentException) {
                        throw cause
                    } else {
                        throw ContentException(
                            ContentException.ContentError.UNKNOWN_ERROR, (cause ?: e).message, null, null
                        )
                    }
                } catch (e: ExecutionException) {
                    val cause: Throwable? = e.cause
                    if (cause is ContentException) {
                        throw cause
                    } else {
                        throw ContentException(
                            ContentException.ContentError.UNKNOWN_ERROR, (cause ?: e).message, null, null
                        )
                    }
                } catch (e: TimeoutException) {
                    val cause: Throwable? = e.cause
                    if (cause is ContentException) {
                        throw cause
                    } else {
                        throw ContentException(
                            ContentException.ContentError.UNKNOWN_ERROR, (cause ?: e).message, null, null
                        )
                    }
                } catch (ree: RejectedExecutionException) {
                    // Rejection after shutdown is expected, so the method returns without setting
                    // a header. Before shutdown it is turned into an UNKNOWN_ERROR.
                    DLog.warnf("scheduling a task on a halted executor, message: %s", ree.message)

                    // A halted executor is expected while the session shuts down; bail out in that case
                    if (!mIsShutdown) {
                        DLog.exceptionf(
                            ree,
                            "executor thrown a RejectedExecutionException and the class is not terminated, " +
                                    "current states: shutdown=%b, cancelled=%b, active=%b", mIsShutdown, mIsCancelled, mIsActive
                        )

                        throw ContentException(ContentException.ContentError.UNKNOWN_ERROR, null, ree, null)
                    }

                    return
                }
                mProfiler.stop("ContentSession.downloadLivePsshFragment")
            } else {
                // For VOD the manifest's PSSH is used unless config asks to read it from the init
                // fragment; in that case the fragment acquirer supplies it.
                val contentManifestHeader: ProtectionHeader? = if (!mConfig.mShouldFetchVodPsshFromInitFragment.getValue()) {
                    StreamingUtils.getPsshPayloadFromManifest(manifest)
                } else {
                    null
                }
                val alternateProtectionHeader: ProtectionHeader? = (if (contentManifestHeader == null) {
                    mPsshVideoFragmentAcquirer.getProtectionHeaderFromFragment(
                        -1,
                        mVideoStartFragmentIndex,
                        mContentUrlSelector!!,
                        mContext!!,
                        true,
                        null
                    )
                } else {
                    contentManifestHeader
                })
                // When validation is enabled, the chosen header is wrapped with validation before
                // use.
                videoProtectionHeader = if (mConfig.mValidateProtectionHeaderBeforeUsing.getValue()) {
                    ProtectionHeaderWithValidation.fromRawProtectionHeader(alternateProtectionHeader)
                } else {
                    alternateProtectionHeader
                }
                // The secondary header is the manifest's, so it is null when the header came from
                // the init fragment.
                secondaryProtectionHeader = contentManifestHeader
            }

            val context: ContentSessionContext = mContext!!
            try {
                context.mState
                    .setProtectionHeaderIfUnset(videoProtectionHeader, secondaryProtectionHeader)
            } catch (e: IOException) {
                // A PSSH that fails to parse is reported as a CDN error.
                throw ContentException(
                    ContentException.ContentError.CDN_ERROR, "Error parsing the PSSH: ", e, null
                )
            }
            mContentEventDispatcher.postEvent(
                ContentMetadataAcquiredEvent(
                    context.mContent,
                    context.mSessionType,
                    videoProtectionHeader!!.getBase64EncodedData()
                )
            )
        }
    }

    /**
     * Advances the player timeline by the wall time since the last refresh and posts it. For
     * example, a refresh 2,000 ms after the previous one moves a timeline of 600,000 ms to 602,000
     * ms.
     */
    fun postManifestRefreshEvent() {
        val currentTime: Long = System.currentTimeMillis()

        val peroidStartTimeMillis: Long = currentTime - mLastManifestRefreshTimeInMillis
        mPlayerTimelineMillis += peroidStartTimeMillis

        mContentEventDispatcher.postEvent(
            ManifestRefreshEvent(
                mPlayableContent,
                mSessionType,
                TimeSpan.fromMilliseconds(mPlayerTimelineMillis)
            )
        )

        mLastManifestRefreshTimeInMillis = currentTime
    }

    /**
     * Requires mPlayableContent, the session type and a URL selector, because the consumption id
     * is dereferenced.
     */
    fun postFatalError(error: ContentException) {
        val context = mContext
        mContentEventDispatcher.postEvent(
            FatalContentEventError(
                mPlayableContent!!, mSessionType!!, error,
                getConsumptionId()!!,
                if (context != null) context.getEffectiveSessionType() else mSessionType!!
            )
        )
    }

    /**
     * Keeps at most one pending refresh and returns whether a new one was scheduled. For example,
     * if the pending task has 800 ms left, a 1000 ms request keeps it and returns false, while a
     * 500 ms request cancels it and schedules at 500 ms. A held lock, a failed cancel or a
     * shut-down executor also return false.
     */
    fun scheduleManifestRefresh(delayInMillis: Long): Boolean {

        if (mRefreshTaskLock.tryLock()) {
            try {
                val refreshFuture = mManifestRefreshFuture
                if (refreshFuture != null
                    && !refreshFuture.isDone()
                    && refreshFuture.getDelay(TimeUnit.MILLISECONDS) <= delayInMillis
                ) {
                    return false
                }

                if (refreshFuture != null
                    && !refreshFuture.isDone()
                    && !refreshFuture.cancel(true)
                ) {
                    return false
                }

                DLog.logf(
                    "scheduling a new manifest refresh task, delayInMillis: %d",
                    delayInMillis
                )

                mManifestRefreshFuture = mRefreshManifestExecutorService.schedule(
                    mRefreshManifestRunnable,
                    delayInMillis,
                    TimeUnit.MILLISECONDS
                )
            } catch (ree: RejectedExecutionException) {
                DLog.warnf("scheduling a task on a halted executor, message: %s", ree.message)
                return false
            } finally {
                mRefreshTaskLock.unlock()
            }

            return true
        }

        return false
    }

    /**
     * Schedules a refresh when the manifest's minimum update period is positive and below the configured threshold,
     * shortened by the given latency.
     */
    fun scheduleManifestRefreshIfNecessary(manifest: Manifest, shouldRefresh: Boolean, latencyMillis: Long) {
        // A missing minimum update period throws. For example, with a 2000 ms period under the
        // threshold, 300 ms latency schedules at 1700 ms and 2500 ms latency schedules at 0. A
        // zero period, or one at or above the threshold, schedules nothing.
        val minUpdatePeriodMillis: Long = manifest.getMinimumUpdatePeriod()!!.getTotalMilliseconds()
        val thresholdMillis = mConfig.getMinUpdatePeriodToEnableManifestRefreshThresholdMillis()
        if (shouldRefresh && minUpdatePeriodMillis > 0L && minUpdatePeriodMillis < thresholdMillis) {
            scheduleManifestRefresh(Math.max(0L, minUpdatePeriodMillis - latencyMillis))
        }
    }

    enum class ErrorType {
        FATAL_ERROR, RETRIABLE_ERROR
    }

    /**
     * Records the bind state on the session and its context; this requires initializeModels to
     * have run. When a live-cache or continuous streaming session becomes loaded, QoE restarts as
     * a plain streaming session and the current clamper is applied again.
     */
    override fun notifyPlayerBindStateChange(playerBindState: PlayerBindState?) {
        mPlayerBindState = Preconditions.checkNotNull(playerBindState, "playerBindState")
        mContext!!.mState.mPlayerBindState = playerBindState

        val sessionType = mSessionType
        if ((sessionType == ContentSessionType.LIVE_CACHE || sessionType == ContentSessionType.STREAMING_CONTINUOUS)
            && playerBindState == PlayerBindState.ATTACHED_LOADED
        ) {
            mQoeEvaluator.begin(
                mVideoSpecification!!,
                getMaxFrontBufferSizeMillis(mHeuristics),
                mNetworkHistoryManager,
                mQoeEventTranslator,
                ContentSessionType.STREAMING,
                mContentUrlSelector!!.getCurrentContentUrl()
            )
            val clamper = mClamper
            if (clamper != null) {
                mQoeEvaluator.setClamper(clamper)
            }
        }
    }

    override fun getManifestCapturer(): ManifestCapturerInterface {
        return mManifestCapturer
    }

    /**
     * Download sizes and last available time captured when a non-live session ends.
     */
    class StoredContentInfo(
        @JvmField val mRemainingNeededSizeInBytes: Long,
        @JvmField val mTotalNeededSizeInBytes: Long,
        @JvmField val mLastAvailableTime: TimeSpan
    )

    /**
     * Refresh-related settings read through MediaConfigBase keys. Only one instance exists,
     * created by InstanceHolder, because the constructor is private.
     */
    class RefreshableManifestConfig private constructor() : MediaConfigBase() {

        /**
         * Delay timer value in milliseconds to retry a manifest refresh after a non-fatal failure
         */
        @JvmField
        val mRetriableTaskDelayInMillis: ConfigurationValue<Long> = newLongConfigValue(
            "playback.refreshablemanifest.retryTaskDelayInMillis",
            TimeUnit.SECONDS.toMillis(1)
        )

        /**
         * Suppress fatal errors from [RefreshableManifestValidator] during manifest refresh.
         */
        @JvmField
        val mSuppressManifestValidationFatalErrors: ConfigurationValue<Boolean> = newBooleanConfigValue(
            "playback.refreshablemanifest.suppressManifestValidationFatalErrors",
            false
        )

        /**
         * Defaults to true, which enables the manifest format metric in
         * acquireManifestAndInitializeModels.
         */
        @JvmField
        val mEnableManifestFormatReporting: ConfigurationValue<Boolean> =
            newBooleanConfigValue("playback_shouldLimitManifestFormatReporting", true)

        /**
         * When true, the format metric is sent on every call instead of once per session.
         */
        @JvmField
        val mEnableManifestFormatReportingForEachManifestRefresh: ConfigurationValue<Boolean> = newBooleanConfigValue(
            "playback_enableManifestFormatReportingForEachManifestRefresh",
            false
        )

        /**
         * Suppress exceptions thrown during manifest refresh
         */
        @JvmField
        val mSuppressManifestRefreshFatalErrors: ConfigurationValue<Boolean> = newBooleanConfigValue(
            "playback.refreshablemanifest.suppressManifestRefreshFatalErrors",
            false
        )

        /**
         * Holds the single RefreshableManifestConfig instance, created when the companion is first
         * accessed.
         */
        class InstanceHolder private constructor() {
            companion object {
                @JvmField
                val INSTANCE: RefreshableManifestConfig = RefreshableManifestConfig()
            }
        }
    }
}
