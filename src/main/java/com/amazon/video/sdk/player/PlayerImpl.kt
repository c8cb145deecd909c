/*
 * Drives playback for one player through a blocking state machine with idle, loading, playing,
 * paused, seeking, unloading, destroyed and error states, each entered by a trigger. The public
 * calls (load, start, play, pause, seek, unload, destroy) queue triggers on a single-thread
 * executor, so state entry code runs one at a time and in call order. Loading builds a video
 * specification and gets a presentation from a shared presentation cache. Once a presentation is
 * attached, listeners on its player turn engine callbacks into client events through
 * onPlayerEvent, which also stores the last content state, playback state and time data. Unloading
 * tears down the presentation and resets the features, and destroy blocks its caller until the
 * destroyed state releases a latch.
 */
package com.amazon.video.sdk.player

import com.amazon.atvplaybackdevice.types.ConsumptionType
import com.amazon.avod.connectivity.ConnectivityChangeListener
import com.amazon.avod.connectivity.NetworkConnectionManager
import com.amazon.avod.content.ContentException
import com.amazon.avod.content.ContentSessionType
import com.amazon.avod.content.urlvending.EPrivacyConsentData
import com.amazon.avod.fileio.DiskUtils
import com.amazon.avod.fsm.BlockingStateMachine
import com.amazon.avod.fsm.StateBase
import com.amazon.avod.fsm.Trigger
import com.amazon.avod.media.MediaSystem
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.VideoResolution
import com.amazon.avod.media.ads.AdBreak
import com.amazon.avod.media.ads.AdClip
import com.amazon.avod.media.ads.AdEnabledVideoEventListener
import com.amazon.avod.media.ads.AdEnabledVideoPresentation
import com.amazon.avod.media.ads.AdError
import com.amazon.avod.media.ads.internal.NoopAdEnabledVideoEventListener
import com.amazon.avod.playbackclient.listeners.BasePlaybackStateEventListener
import com.amazon.avod.media.ads.AdPlan
import com.amazon.avod.media.ads.internal.EmptyAdPlan
import com.amazon.avod.media.ads.internal.state.AdPlanUpdateListener
import com.amazon.avod.media.error.MediaErrorCode
import com.amazon.avod.media.error.StandardErrorCode
import com.amazon.avod.media.events.AloysiusCyclicEventMasterController
import com.amazon.avod.media.framework.MediaSystemSharedDependencies
import com.amazon.avod.media.framework.error.MediaException
import com.amazon.avod.media.playback.PlaybackDataSource
import com.amazon.avod.media.playback.VideoOptions
import com.amazon.avod.media.playback.VideoPlayer
import com.amazon.avod.media.playback.VideoPresentation
import com.amazon.avod.media.playback.VideoPresentationEventListener
import com.amazon.avod.media.playback.VideoRenderingSettings
import com.amazon.avod.media.playback.VideoSpecification
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDiagnosticsReporter
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporter
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporter
import com.amazon.avod.media.service.cache.ForwardingPlayerResourcesCache
import com.amazon.avod.media.service.cache.PRSV2ResourceRequestKey
import com.amazon.avod.media.service.cache.PlayerResourcesCacheRequest
import com.amazon.avod.playback.AudioTrackChangeListener
import com.amazon.avod.playback.BufferingAnalysis
import com.amazon.avod.playback.PlaybackAdStateChangeListener
import com.amazon.avod.playback.PlaybackBufferEventType
import com.amazon.avod.playback.PlaybackContentEventListener
import com.amazon.avod.playback.PlaybackEventContext
import com.amazon.avod.playback.PlaybackSessionBufferEventListener
import com.amazon.avod.playback.PlaybackStateEventListener
import com.amazon.avod.playback.PlaybackTimeDataEventListener
import com.amazon.avod.playback.renderer.RendererSchemeType
import com.amazon.avod.playback.sye.listeners.SyeMediaErrorCode
import com.amazon.avod.playback.sye.listeners.SyeMediaErrorCodeExtra
import com.amazon.avod.playbackclient.presentation.CachedVideoPresentation
import com.amazon.avod.playbackclient.presentation.PrepareFailedException
import com.amazon.avod.playbackclient.presentation.PresentationCache
import com.amazon.avod.playbackclient.presentation.PresentationCacheManager
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils
import com.amazon.avod.playbackresource.PlaybackResourcesInterface
import com.amazon.avod.threading.ScheduledExecutorBuilder
import com.amazon.avod.userdownload.PVDownloadManagerPlayerShim
import com.amazon.avod.userdownload.PVDownloadsPlayerShim
import com.amazon.avod.util.DLog
import com.amazon.avod.util.SDKPlayerLogger
import com.amazon.avod.xray.XRayPlaybackMode
import com.amazon.video.sdk.PlayerSdkConfig
import com.amazon.video.sdk.avod.playbackclient.debug.DebugDialogFeature
import com.amazon.video.sdk.content.LocalContentManager
import com.amazon.video.sdk.player.error.ErrorType
import com.amazon.video.sdk.player.error.PlaybackErrorImpl
import com.amazon.video.sdk.player.fsm.Triggers
import com.amazon.video.sdk.player.playlist.PlaylistFeatureFactory
import com.amazon.video.sdk.player.playlist.PlaylistFeatureFactoryImpl
import com.amazon.video.sdk.player.playlist.PlaylistFeatureImpl
import com.amazon.video.sdk.player.timeline.ContentType
import com.amazon.video.sdk.player.timeline.PlayableRange
import com.amazon.video.sdk.player.timeline.PlayableRangeData
import com.amazon.video.sdk.player.timeline.TimeData
import com.amazon.video.sdk.player.timeline.TimeDataImpl
import com.amazon.video.sdk.player.timeline.TimeUnit
import com.amazon.video.sdk.player.timeline.Timeline
import com.amazon.video.sdk.player.timeline.TimelineDelegate
import com.amazon.video.sdk.player.timeline.TimelineImpl
import com.amazon.video.sdk.player.timeline.TimelineItemData
import com.amazon.video.sdk.player.timeline.metadata.AdMetadataData
import com.amazon.video.sdk.player.util.UninitializedInstance
import com.amazon.video.sdk.player.util.VideoPlayerUtils
import com.amazon.video.sdk.player.util.VideoSpecUtil
import com.amazon.video.sdk.player.videopreviewasset.VideoPreviewAssetFeatureImpl
import com.amazon.video.sdk.stream.StreamFeature
import com.amazon.video.sdk.stream.StreamFeatureImpl
import com.amazon.video.sdk.stream.util.MultiTrackAudioUtils
import com.google.common.base.Optional
import com.google.common.base.Preconditions
import com.google.common.util.concurrent.MoreExecutors

import java.io.File
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * A component that manages video playback.
 */
class PlayerImpl @JvmOverloads constructor(
    val sdkConfig: PlayerSdkConfig,
    private val config: PlayerConfig,
    private val localContentManager: LocalContentManager,
    private val executor: ExecutorService = MoreExecutors.listeningDecorator(
        ScheduledExecutorBuilder.newBuilderFor(PlayerImpl::class.java.simpleName)
            .withFixedThreadPoolSize(1)
            .build()),
    private val presentationCache: PresentationCache = PresentationCacheManager.SingletonHolder.INSTANCE,
    internal val timelineDelegate: TimelineDelegate = TimelineDelegate(),
    aloysiusDiagnosticsReporter: AloysiusDiagnosticsReporter? =
        MediaSystem.Holder.sInstance.mPlaybackMediaEventReportersFactory.createAloysiusDiagnosticsReporter(),
    private val aloysiusInteractionReporter: AloysiusInteractionReporter =
        MediaSystem.Holder.sInstance.mPlaybackMediaEventReportersFactory.createInteractionReporter(),
    internal val _volumeFeature: VolumeFeatureImpl = VolumeFeatureImpl(config),
    internal val _streamFeature: StreamFeatureImpl = StreamFeatureImpl(config, aloysiusDiagnosticsReporter, aloysiusInteractionReporter),
    internal val _videoPreviewAssetFeature: VideoPreviewAssetFeatureImpl = VideoPreviewAssetFeatureImpl(config),
    private val _playlistFeatureFactory: PlaylistFeatureFactory = PlaylistFeatureFactoryImpl(config, localContentManager, presentationCache),
    private val aloysiusCyclicEventMasterController: AloysiusCyclicEventMasterController = AloysiusCyclicEventMasterController.INSTANCE,
    private val downloadManager: PVDownloadManagerPlayerShim =
        PVDownloadsPlayerShim.getInstance().playerDownloadManagerProxy,
    private val networkConnectionManager: NetworkConnectionManager =
        NetworkConnectionManager.getInstance(),
    internal val debugDialogFeature: DebugDialogFeature = DebugDialogFeature(config),
    private val playerResourcesCache: ForwardingPlayerResourcesCache =
        ForwardingPlayerResourcesCache.SingletonHolder.INSTANCE,
    private val videoSpecUtil: VideoSpecUtil = VideoSpecUtil(),
    private val mtaUtils: MultiTrackAudioUtils = MultiTrackAudioUtils(),
    internal val isSDKPlayer: Boolean = MediaSystemSharedDependencies.SingletonHolder.sInstance.isSDKPlayer,
    private val videoPlayerUtils: VideoPlayerUtils = VideoPlayerUtils()
) : BlockingStateMachine<PlayerImpl.PlayerFeatureState.Type, Triggers.Type>(PLAYER_IMPL_LOG_PREFIX), Player {

    companion object {
        /**
         * Put in front of log lines and also passed to the base state machine constructor.
         */
        private const val PLAYER_IMPL_LOG_PREFIX = "PlayerImpl:"
    }

    // Last raw player position in milliseconds, set by initializeTimeData only outside ads. The
    // main content offset has not been subtracted from it. getCurrentTimelineItemIndex uses it to
    // find the feature item unless a seek override is pending.
    internal var currentPosition: Long = 0
    // Set at the start of destroy(). onTerminated runs later on the executor and reports playback
    // exit only when this is true.
    private var isPlayerDestroyed = false
    // Keeps reportPlaybackExit to a single report. It is set even when no playback reporter
    // exists.
    private var playbackExitReported = false
    // Assigned from the presentation in setPresentationAndAttachListeners and replaced by an
    // UninitializedVideoPlayer on unload. It is unset until the first presentation arrives, so
    // callers go through checkVideoPlayerInitialized before using it.
    internal lateinit var videoPlayer: VideoPlayer

    // Set of States and their transitions
    private val idleState = IdleState(this)
    // Each state is an inner class bound to this player, so its enter() reads and writes the
    // player's fields directly on the executor thread.
    private val loadingState = LoadingState(this)
    private val playingState = PlayingState(this)
    private val pausedState = PausedState(this)
    private val seekingState = SeekingState(this)
    private val unloadingState = UnloadingState(this)
    private val destroyedState = DestroyedState(this)
    private val errorState = ErrorState(this)

    // Count of one. destroy() waits on it and DestroyedState.enter counts it down, so destroy
    // returns only after the queued Unload and the chained Destroy have run.
    private val destroyedLatch = CountDownLatch(1)
    // Flag to track if the rendering settings were set on the video presentation.
    // We use compareAndSet on this when entering the playing state to decide if we have to
    // set them or not, so they are only set once per presentation.
    private val videoRenderingSettingsSetOnPresentation = AtomicBoolean(false)

    // Its items are searched by getTimelineItemIndex and indexed by initializeTimeData. An index
    // that was cached earlier can point past the end of a newer timeline, which is why both
    // callers check it against items.size.
    var currentTimeline: Timeline = TimelineImpl()

    internal val playerImplLogPrefix = PLAYER_IMPL_LOG_PREFIX

    // Copied from each ad break's isPlayed in onBeginAdBreak and cleared when content is torn
    // down.
    internal val isAdBreakPlayed: AtomicBoolean = AtomicBoolean(false)
    // reportInteractionPlay sends the open report only on the call that flips this from false to
    // true.
    internal val playbackOpenSent: AtomicBoolean = AtomicBoolean(false)
    // Set to true on entering the playing state and cleared by the idle, loading, paused, error,
    // destroyed and content-unloading paths. SeekingState reads it to choose whether to leave
    // through PLAY or PAUSE.
    private val isPlaying: AtomicBoolean = AtomicBoolean(false)
    // Clamped target of the last seek. It replaces currentPosition in one index recomputation
    // after onSeekStart raises seekOverride, and it is reset to 0 on unload.
    private val seekPosition: AtomicLong = AtomicLong(0)

    // Set of listeners
    private val playbackStateChangeEventListenerSet = mutableSetOf<EventListener<PlayerEvent.PlaybackStateChange>>()
    // Each event type has a persistent set and a one-time set. on() only adds to persistent sets,
    // off() removes from both, and onPlayerEvent empties the one-time set after each event it
    // delivers.
    private val playbackStateChangeOneTimeEventListenerSet = mutableSetOf<EventListener<PlayerEvent.PlaybackStateChange>>()
    internal val playbackContentStateChangeEventListenerSet = mutableSetOf<EventListener<PlayerEvent.ContentStateChange>>()
    internal val playbackContentStateChangeOneTimeEventListenerSet = mutableSetOf<EventListener<PlayerEvent.ContentStateChange>>()
    private val playbackTimeDateChangeEventListenerSet = mutableSetOf<EventListener<PlayerEvent.TimeDataChange>>()
    private val playbackTimeDateChangeOneTimeEventListenerSet = mutableSetOf<EventListener<PlayerEvent.TimeDataChange>>()
    private val playerErrorEventListenerSet = mutableSetOf<EventListener<PlayerEvent.PlayerError>>()
    private val playerErrorOneTimeEventListenerSet = mutableSetOf<EventListener<PlayerEvent.PlayerError>>()
    private val contentErrorEventListenerSet = mutableSetOf<EventListener<PlayerEvent.ContentError>>()
    private val contentErrorOneTimeEventListenerSet = mutableSetOf<EventListener<PlayerEvent.ContentError>>()
    internal val playbackTimelineChangeEventListenerSet = mutableSetOf<EventListener<PlayerEvent.TimelineChange>>()
    internal val playbackTimelineChangeOneTimeEventListenerSet = mutableSetOf<EventListener<PlayerEvent.TimelineChange>>()
    private val playbackTimelineEndedEventListenerSet = mutableSetOf<EventListener<PlayerEvent.TimelineEnded>>()
    private val playbackTimelineEndedOneTimeEventListenerSet = mutableSetOf<EventListener<PlayerEvent.TimelineEnded>>()
    // All fourteen listener sets, collected so that DestroyedState can clear every one under its
    // own lock.
    private val eventListenerSetSet = setOf<MutableSet<*>>(playbackStateChangeEventListenerSet, playbackStateChangeOneTimeEventListenerSet,
                                            playbackContentStateChangeEventListenerSet,playbackContentStateChangeOneTimeEventListenerSet,
                                            playbackTimeDateChangeEventListenerSet, playbackTimeDateChangeOneTimeEventListenerSet,
                                            playerErrorEventListenerSet, playerErrorOneTimeEventListenerSet,
                                            contentErrorEventListenerSet, contentErrorOneTimeEventListenerSet,
                                            playbackTimelineChangeEventListenerSet, playbackTimelineChangeOneTimeEventListenerSet,
                                            playbackTimelineEndedEventListenerSet, playbackTimelineEndedOneTimeEventListenerSet)

    // Serializes the timeline bounds check and the offset refresh in initializeTimeData.
    private val checkingTimeDataMutex = Any()
    // Guards mainContentOffsetMs and the seekOverride/seekPosition pair. onSeekStart holds it
    // while raising the override and building time data, and the index lookup holds it while
    // consuming the override. The lock is reentrant, so the nested acquisition inside
    // initializeTimeData does not block.
    private val mainContentOffsetMsUpdateMutex = Any()

    // Holds the last rate the setter accepted. It starts at 1.0 and keeps its old value when
    // adjustment is rejected.
    override var playbackRate: Float = 1.0f
        /**
         * playbackRate is only supported if the playbackExperienceController is present and the content is not live
         */
        set(value) {
            SDKPlayerLogger.log("setPlaybackRate(%s)", value)

            // Stays false unless a real player exists, the content type is known and not live, and
            // the controller reports speed support. A null controller counts as unsupported.
            var speedAdjustmentSupportedAndContentNotLive = false
            if (checkVideoPlayerInitialized(false)) {
                val type = currentContent?.videoType
                val isNotLive = type != null && ! type.isLive

                if (isNotLive) {
                    speedAdjustmentSupportedAndContentNotLive = videoPlayer.getPlaybackExperienceController()?.isPlaybackSpeedAdjustmentSupported() == true
                }
            }

            if (!speedAdjustmentSupportedAndContentNotLive) {
                DLog.logf(PLAYER_IMPL_LOG_PREFIX + ":" + "Playback rate adjustment is not supported on the player")
                return
            }

            // enforces that playback rate ranges between 0.5 minimum and 2 maximum
            val clampedRate = maxOf(0.5f, minOf(value, 2f))

            // Example: a request of 3.0 becomes 2.0 and a request of 0.25 becomes 0.5. The clamped
            // value is both sent to the controller and stored, so the getter reports what was
            // applied.
            videoPlayer.getPlaybackExperienceController()?.setPlaybackSpeed(clampedRate)
            field = clampedRate
        }

    // Rendering config of the last entered Load trigger. load() reuses it because it takes no
    // config, and the Sye fallback restarts with it. It is audio-only until the first load.
    private var innerRenderingConfig: RenderingConfig = RenderingConfigData(SurfaceHandlingMode.AUDIO_ONLY)

    // One-shot flag raised by onSeekStart. The next index recomputation uses seekPosition instead
    // of currentPosition and lowers the flag.
    private val seekOverride: AtomicBoolean = AtomicBoolean(false)
    // Dirty flag for the cached item index. It is raised when the timeline, the ad clip or the
    // item bounds change, and getCurrentTimelineItemIndex clears it with getAndSet when it
    // recomputes.
    internal val updateCurrentTimelineItemIndex: AtomicBoolean = AtomicBoolean(false)
    // The value -1 means nothing has been cached yet, so the index from currentTimeData is
    // returned instead.
    private var currentTimelineItemIndex: Long = -1
    private val currentTimelineItemIndexMutex = Any()

    // Seeking leaves only through PLAY or PAUSE, which SeekingState.enter fires itself. Unloading
    // leaves only to idle or destroyed. Error leaves only through UNLOAD, and destroyed registers
    // no transitions.
    init {
        setupState(idleState)
                .registerTransition(Triggers.Type.LOAD, loadingState)
                .registerTransition(Triggers.Type.UNLOAD, unloadingState)

        setupState(loadingState)
                .registerTransition(Triggers.Type.PLAY, playingState)
                .registerTransition(Triggers.Type.UNLOAD, unloadingState)
                .registerTransition(Triggers.Type.ERROR, errorState)

        setupState(playingState)
                .registerTransition(Triggers.Type.PAUSE, pausedState)
                .registerTransition(Triggers.Type.SEEK, seekingState)
                .registerTransition(Triggers.Type.UNLOAD, unloadingState)
                .registerTransition(Triggers.Type.ERROR, errorState)

        setupState(pausedState)
                .registerTransition(Triggers.Type.PLAY, playingState)
                .registerTransition(Triggers.Type.SEEK, seekingState)
                .registerTransition(Triggers.Type.UNLOAD, unloadingState)
                .registerTransition(Triggers.Type.ERROR, errorState)

        setupState(seekingState)
                .registerTransition(Triggers.Type.PLAY, playingState)
                .registerTransition(Triggers.Type.PAUSE, pausedState)

        setupState(unloadingState)
                .registerTransition(Triggers.Type.IDLE, idleState)
                .registerTransition(Triggers.Type.DESTROY, destroyedState)

        setupState(destroyedState)

        setupState(errorState)
                .registerTransition(Triggers.Type.UNLOAD, unloadingState)

        // Begins in idle, where a LOAD or UNLOAD trigger can be taken. IdleState.enter does not
        // read its trigger.
        start(idleState)
    }

    /**
     * Playback state as last reported to the client.
     */
    enum class ClientPlaybackState {
        /**
         * Pausing means a pause was sent to the engine. It becomes Paused only when onPause or
         * onAdPlaybackPaused confirms it.
         */
        Uninitialized, Playing, Pausing, Paused
    }

    // Lets the engine listeners publish a PlaybackStateChange only on real transitions. For
    // example, onResume reports Playing only when the last reported state was Paused.
    var externalPlaybackState = ClientPlaybackState.Uninitialized

    // Built in LoadingState when the content or storage path changes and cleared on unload. The
    // cache calls dereference it with !! after a load.
    private var videoSpecification: VideoSpecification? = null
    private var videoOptions: VideoOptions? = null
    private var currentStoragePath: File? = null
    // Set only when a load is followed by playback start. Otherwise the presentation arrives later
    // through onPrepared.
    private var cachedVideoPresentation: CachedVideoPresentation? = null
    // Non-null once a presentation is attached. onPrepared attaches a prepared presentation only
    // while this is still null.
    internal var videoPresentation: VideoPresentation? = null

    // New instance for each rebuilt specification, bound to that content. Unload flags it so that
    // callbacks still queued for the old presentation do nothing.
    internal var videoPresentationEventListener: PlayerVideoPresentationEventListener? = null

    private var adPlanUpdateListener: AdPlanUpdateListener? = null

    // Content of the last entered load. load() ignores a request equal to it, and UnloadingState
    // compares it with the trigger's new content.
    var currentContent: ContentConfig? = null
    // Built from the rendering config on load and applied to the presentation once, in
    // PlayingState.
    internal var videoRenderingSettings: VideoRenderingSettings = VideoRenderingSettings()
    // Starts as Paused, so onPlayerEvent drops an initial PlaybackStateChange(Paused) as
    // unchanged.
    private var currentPlaybackState: PlaybackState = PlaybackState.Paused
    // Starts as Unloaded, so a first ContentStateChange(Unloaded) is dropped as unchanged.
    private var currentContentState: ContentState = ContentState.Unloaded
    // Subtracted from raw positions to give the position inside the main content. It is refreshed
    // from the offsetInMs of the ad metadata on the item just before the current feature item.
    internal var mainContentOffsetMs = 0L
    // Last time data delivered to listeners. The currentTime getter and the seek direction check
    // read it, and getTimelineItemIndex falls back to its item index.
    private var currentTimeData: TimeData = TimeDataImpl(TimeUnit.CONTENT_MILLIS, 0L, PlayableRangeData(), 0L)
    // Replaced on the executor by PlaybackAdPlanUpdateListener and reset to the empty plan on
    // unload.
    internal var currentAdPlan: AdPlan = EmptyAdPlan.INSTANCE

    // Non-null from onBeginAdClip until onEndAdClip or onAdClipError. It selects the ad branch in
    // initializeTimeData and in the index lookup.
    private var currentAdClip: AdClip? = null

    // Used here only for the exit report. When it is null, the exit is still marked as reported.
    internal var aloysiusPlaybackReporter: AloysiusPlaybackReporter? = null

    // Property initializers run in declaration order, so this runs after the fields above exist.
    // LoadingState registers presentation listeners with it, and destroy clears its presentation
    // trackers.
    internal val playlistFeature: PlaylistFeatureImpl = _playlistFeatureFactory.createPlaylistFeature(this)

    // Only logs changes. It is registered in the second init block and unregistered in
    // DestroyedState.
    private val connectivityChangeListener: ConnectivityChangeListener = ConnectivityChangeListener { _, networkInfo ->
        DLog.logf("$playerImplLogPrefix:Network connectivity changed: %s", networkInfo)
    }

    // Runs after playlistFeature and the other fields above are built. It raises the dirty flag so
    // the first index lookup recomputes from the timeline.
    init {
        currentTimeline = TimelineImpl()
        updateCurrentTimelineItemIndex.set(true)
        networkConnectionManager.registerListener(connectivityChangeListener)
    }

    // Volume
    override val volumeFeature: VolumeFeature
        get() = _volumeFeature

    // Audio and Text
    override val streamFeature: StreamFeature
        get() = _streamFeature

    override val playbackState: PlaybackState
        get() = currentPlaybackState

    override val contentState: ContentState
        get() = currentContentState

    // Returns the time data that onPlayerEvent last stored, not a fresh query to the player.
    override val currentTime: TimeData
        get() = currentTimeData

    // Blocks the calling thread until DestroyedState runs on the executor. Because the executor
    // has one thread, calling this from that thread would wait on a task queued behind itself.
    override fun destroy() {
        SDKPlayerLogger.log("destroy()")
        // Set before the Unload is queued, so onTerminated, which runs later on the executor, sees
        // it.
        isPlayerDestroyed = true

        // Report closure of playback.
        reportInteractionStop()

        // Unload is done on the executor thread. Waiting on destroyedLatch does not deadlock since the
        // unload eventually makes its way to the destroyed state, which unlocks the latch.
        doTriggerAsync(Triggers().Unload(null, true))

        // Wait for this to get completed
        destroyedLatch.await()
    }

    override fun doVerboseLogging(): Boolean {
        return true
    }

    // Returns false without a real player, for live or unknown content types, or when the
    // controller is missing.
    override fun isVideoTrackRecreationSupported(): Boolean {
        if (!checkVideoPlayerInitialized(false)) {
            return false
        }
        val type = currentContent?.videoType
        val isNotLive = type != null && ! type.isLive

        return if (isNotLive) {
            videoPlayer.getPlaybackExperienceController()?.isVideoTrackRecreationSupported ?: false
        } else {
            false
        }
    }

    // Matches the event class exactly, so subclasses and unknown classes fall through and nothing
    // is registered. The sets hold each callback once, so adding the same callback twice keeps one
    // entry.
    @Suppress("UNCHECKED_CAST")
    override fun <E : PlayerEvent> on(event: Class<E>, callback: EventListener<E>) {
        when {
            event == PlayerEvent.PlaybackStateChange::class.java -> playbackStateChangeEventListenerSet.add(callback as EventListener<PlayerEvent.PlaybackStateChange>)
            event == PlayerEvent.ContentStateChange::class.java -> playbackContentStateChangeEventListenerSet.add(callback as EventListener<PlayerEvent.ContentStateChange>)
            event == PlayerEvent.TimeDataChange::class.java -> playbackTimeDateChangeEventListenerSet.add(callback as EventListener<PlayerEvent.TimeDataChange>)
            event == PlayerEvent.PlayerError::class.java -> playerErrorEventListenerSet.add(callback as EventListener<PlayerEvent.PlayerError>)
            event == PlayerEvent.ContentError::class.java -> contentErrorEventListenerSet.add(callback as EventListener<PlayerEvent.ContentError>)
            event == PlayerEvent.TimelineChange::class.java -> playbackTimelineChangeEventListenerSet.add(callback as EventListener<PlayerEvent.TimelineChange>)
            event == PlayerEvent.TimelineEnded::class.java -> playbackTimelineEndedEventListenerSet.add(callback as EventListener<PlayerEvent.TimelineEnded>)
        }
    }

    // Removes the callback from both the persistent and the one-time set for the event type, so a
    // pending one-time delivery is cancelled too.
    @Suppress("UNCHECKED_CAST")
    override fun <E : PlayerEvent> off(event: Class<E>, callback: EventListener<E>) {
        when {
            event == PlayerEvent.PlaybackStateChange::class.java -> {
                playbackStateChangeEventListenerSet.remove(callback as EventListener<PlayerEvent.PlaybackStateChange>)
                playbackStateChangeOneTimeEventListenerSet.remove(callback)
            }
            event == PlayerEvent.ContentStateChange::class.java -> {
                playbackContentStateChangeEventListenerSet.remove(callback as EventListener<PlayerEvent.ContentStateChange>)
                playbackContentStateChangeOneTimeEventListenerSet.remove(callback)
            }
            event == PlayerEvent.TimeDataChange::class.java -> {
                playbackTimeDateChangeEventListenerSet.remove(callback as EventListener<PlayerEvent.TimeDataChange>)
                playbackTimeDateChangeOneTimeEventListenerSet.remove(callback)
            }
            event == PlayerEvent.PlayerError::class.java -> {
                playerErrorEventListenerSet.remove(callback as EventListener<PlayerEvent.PlayerError>)
                playerErrorOneTimeEventListenerSet.remove(callback)
            }
            event == PlayerEvent.ContentError::class.java -> {
                contentErrorEventListenerSet.remove(callback as EventListener<PlayerEvent.ContentError>)
                contentErrorOneTimeEventListenerSet.remove(callback)
            }
            event == PlayerEvent.TimelineChange::class.java -> {
                playbackTimelineChangeEventListenerSet.remove(callback as EventListener<PlayerEvent.TimelineChange>)
                playbackTimelineChangeOneTimeEventListenerSet.remove(callback)
            }
            event == PlayerEvent.TimelineEnded::class.java -> {
                playbackTimelineEndedEventListenerSet.remove(callback as EventListener<PlayerEvent.TimelineEnded>)
                playbackTimelineEndedOneTimeEventListenerSet.remove(callback)
            }
        }
    }

    /**
     * Updates the stored state for state and time events, drops events that change nothing,
     * then notifies the listeners. One time listeners are cleared after notification.
     */
    fun <E : PlayerEvent> onPlayerEvent(playerEvent: E, playbackEventListenerSet: MutableSet<EventListener<E>>,
                                        playbackEventOneTimeListenerSet: MutableSet<EventListener<E>>) {
        // The runtime class is compared exactly, so only these three event types are checked for
        // duplicates. Error and timeline events always reach listeners.
        val eventClass = playerEvent.javaClass
        if (eventClass == PlayerEvent.ContentStateChange::class.java) {
            val contentState = (playerEvent as PlayerEvent.ContentStateChange).contentState
            if (currentContentState == contentState) {
                DLog.logf("$playerImplLogPrefix:Ignoring ContentStateChangeEvent %s, there is no change in the current state", currentContentState)
                return
            }
            currentContentState = contentState
        } else if (eventClass == PlayerEvent.PlaybackStateChange::class.java) {
            val playbackState = (playerEvent as PlayerEvent.PlaybackStateChange).playbackState
            if (currentPlaybackState == playbackState) {
                DLog.logf("$playerImplLogPrefix:Ignoring PlaybackStateChangeEvent %s, there is no change in the current state", currentPlaybackState)
                return
            }
            currentPlaybackState = playbackState
        } else if (eventClass == PlayerEvent.TimeDataChange::class.java) {
            val timeData = (playerEvent as PlayerEvent.TimeDataChange).timeData
            // Time data counts as unchanged when both the position and the item index match, so a
            // change in playable range or unit alone is dropped. Example: 5000 at index 1 after
            // 5000 at index 1 is dropped, while 5000 at index 2 is delivered.
            if (timeData.currentPosition == currentTimeData.currentPosition &&
                timeData.currentTimelineItemIndex == currentTimeData.currentTimelineItemIndex) {
                DLog.logf("$playerImplLogPrefix:Ignoring TimeDataChange, there is no change in the PlayerPosition: %s and TimelineItemIndex: %s",
                    currentTimeData.currentPosition, currentTimeData.currentTimelineItemIndex)
                return
            }
            if (timeData.currentTimelineItemIndex != currentTimeData.currentTimelineItemIndex) {
                DLog.logf("$playerImplLogPrefix:currentTimelineItemIndex updated from " +
                    currentTimeData.currentTimelineItemIndex + " to " + timeData.currentTimelineItemIndex)
            }
            // Stored before listeners run, so a listener reading currentTime sees the new value.
            currentTimeData = timeData
        }
        // Listeners run synchronously on the caller's thread while that set's lock is held.
        synchronized(playbackEventListenerSet) {
            for (listener in playbackEventListenerSet) {
                listener.on(playerEvent)
            }
        }
        // The one-time set is emptied after this event, so each one-time listener sees at most one
        // event.
        synchronized(playbackEventOneTimeListenerSet) {
            for (listener in playbackEventOneTimeListenerSet) {
                listener.on(playerEvent)
            }
            playbackEventOneTimeListenerSet.clear()
        }
    }

    // Returns true only when the property is set and is not an UninitializedVideoPlayer. With
    // shouldThrow, the placeholder throws with its own message and an unset property throws a
    // generic message. Without shouldThrow, both cases log a warning and return false.
    fun checkVideoPlayerInitialized(shouldThrow: Boolean = true) : Boolean {
        if (::videoPlayer.isInitialized) {
            if (videoPlayer is UninitializedVideoPlayer)  {
                if (shouldThrow) {
                    throw UninitializedPropertyAccessException( (videoPlayer as UninitializedInstance).errorMessage)
                }
            } else {
                return true
            }
        }

        // no videoPlayer instance
        if (shouldThrow) {
            throw UninitializedPropertyAccessException("videoPlayer is in an uninitialized state")
        }
        DLog.warnf(PLAYER_IMPL_LOG_PREFIX + ":" + "videoPlayer is in an uninitialized state")
        return false
    }

    override fun load(content: ContentConfig) {
        SDKPlayerLogger.log("load(%s)", content)

        // Casts to ContentConfigData, so any other ContentConfig implementation throws
        // ClassCastException here. Live content is refused.
        val isLiveStream = (content as ContentConfigData).videoType.isLive
        if (isLiveStream) {
            DLog.warnf(PLAYER_IMPL_LOG_PREFIX + ":" + "Ignoring load call for live content.")
            return
        }
        // Compared with equals, so a structurally equal config is treated as the same content.
        if (content == currentContent) {
            DLog.warnf(PLAYER_IMPL_LOG_PREFIX + ":" + "Ignoring load call for same content.")
            return
        }
        // Queues an Unload carrying the new content, then a Load. Unlike start(), it passes no
        // third argument and queues no Play.
        doTriggerAsync(Triggers().Unload(content, false))
        doTriggerAsync(Triggers().Load(content, innerRenderingConfig))
    }

    override fun unload() {
        SDKPlayerLogger.log("unload()")

        // Report closure of playback.
        reportInteractionStop()

        // The trigger carries no new content, so any loaded content differs from it and is torn
        // down.
        doTriggerAsync(Triggers().Unload(null, false))
    }

    override fun play() {
        SDKPlayerLogger.log("play()")

        // The interaction is reported before the trigger is queued, so it is logged even if the
        // state machine then takes no transition.
        reportInteractionPlay()

        doTriggerAsync(Triggers().Play(false))
    }

    override fun pause() {
        SDKPlayerLogger.log("pause()")

        // Report pause to Aloysius.
        reportEvent(AloysiusInteractionReporter.Type.Pause)

        doTriggerAsync(Triggers().Pause(false))
    }

    override fun seek(position: Long) {
        SDKPlayerLogger.log("seek(%s)", position)

        // Direction is judged against the last reported position, which is content-relative after
        // the offset subtraction. An equal position reports no interaction but still queues the
        // seek.
        val prevPosition = this.currentTimeData.currentPosition
        if (position > prevPosition) {
            // Report an Interaction to Aloysius.
            reportEvent(AloysiusInteractionReporter.Type.SeekForward)
        } else if (position < prevPosition) {
            // Report an Interaction to Aloysius.
            reportEvent(AloysiusInteractionReporter.Type.SeekBackward)
        }

        doTriggerAsync(Triggers().Seek(position))
    }

    override fun start(content: ContentConfig, renderingConfig: RenderingConfig) {
        DLog.logf(SDKPlayerLogger.concatTemplate("start(%s, %s)"), content, renderingConfig)

        // Unlike load(), there is no live or same-content check. When the content equals the
        // current one, the Unload keeps the presentation, and LoadingState skips rebuilding the
        // specification.
        doTriggerAsync(Triggers().Unload(content, false))
        doTriggerAsync(Triggers().Load(content, renderingConfig, true))
        doTriggerAsync(Triggers().Play())
    }

    // Holding the executor lock makes the shutdown check and execute one step for callers that
    // also lock it. After shutdown, triggers are dropped.
    fun doTriggerAsync(trigger: Trigger<Triggers.Type>) {
        // Schedule a runnable on the executor that does the actual call to doTrigger.
        synchronized(executor) {
            if (!executor.isShutdown)
                // doTrigger runs on the single executor thread, so state entries never overlap.
                executor.execute { doTrigger(trigger) }
        }
    }

    /**
     * Returns the index of the current item in [currentTimeline]. The index is recomputed when
     * [updateCurrentTimelineItemIndex] is set: from the current ad clip while inside an ad,
     * otherwise from the current (or overriding seek) position of the main content.
     */
    fun getCurrentTimelineItemIndex(): Long {
        // Example: with feature items [0, 30000) at index 0 and [60000, 90000) at index 2, no ad
        // clip, no seek override and currentPosition 65000, the dirty path returns 2 and caches
        // it. During an ad clip, the ADVERTISEMENT item whose titleId matches the clip's adId is
        // chosen instead.
        synchronized(currentTimelineItemIndexMutex) {
            return if (updateCurrentTimelineItemIndex.getAndSet(false)) {
                this.currentAdClip?.let {
                    getTimelineItemIndex(ContentType.ADVERTISEMENT, 0, it.adId)
                }
                    ?: run {
                        synchronized(mainContentOffsetMsUpdateMutex) {
                            getTimelineItemIndex(
                                ContentType.FEATURE,
                                position = if (seekOverride.getAndSet(false)) seekPosition.get() else currentPosition
                            )
                        }
                    }
            } else {
                // When the flag is clear, the cached index is returned, or currentTimeData's index
                // if nothing has been cached yet.
                if (currentTimelineItemIndex == -1L) currentTimeData.currentTimelineItemIndex else currentTimelineItemIndex
            }.also { currentTimelineItemIndex = it }
        }
    }

    private val playableRange: PlayableRange
        @Throws(UninitializedPropertyAccessException::class)
        get() {
            // Throws when there is no real player. currentContent!! below throws if nothing is
            // loaded.
            checkVideoPlayerInitialized()
            val unit: TimeUnit
            val start: Long?
            val end: Long?
            if (currentContent!!.videoType.isLive) {
                // Live content with a controller reports its epoch window. All other content
                // reports 0 up to the player duration in content milliseconds.
                val playbackExperienceController = videoPlayer.getPlaybackExperienceController()
                if (playbackExperienceController == null) {
                    unit = TimeUnit.CONTENT_MILLIS
                    start = 0
                    end = videoPlayer.getDuration()
                } else {
                    unit = TimeUnit.EPOCH_MILLIS
                    start = playbackExperienceController.getLiveTimeWindowStartMillis()
                    end = playbackExperienceController.getLiveTimeWindowEndMillis()
                }
            } else {
                unit = TimeUnit.CONTENT_MILLIS
                start = 0
                end = videoPlayer.getDuration()
            }

            return PlayableRangeData(unit, start, end)
        }

    // Builds TimeData from a raw player position and publishes it through onPlayerEvent, which
    // drops it when nothing changed. With no content loaded, nothing is published.
    internal fun initializeTimeData(position: Long = 0, isSeeking: Boolean = false) {
        if (currentContent == null) {
            // No content loaded
            return
        }

        // Check whether we are inside ad or not
        if (currentAdClip == null) {
            this.currentPosition = position
            synchronized(checkingTimeDataMutex) {
                // Checks whether the position has left the cached item's absolute range. If it
                // has, the index is marked dirty and the offset is refreshed from the ad metadata
                // of the preceding item.
                if (getCurrentTimelineItemIndex().toInt() < currentTimeline.items.size) {
                    val timelineItem = currentTimeline.items[getCurrentTimelineItemIndex().toInt()] as TimelineItemData
                    // A missing start is treated as Long.MAX_VALUE and a missing end as
                    // Long.MIN_VALUE, so an item without bounds always counts as left.
                    if (currentPosition < (timelineItem.absoluteStartTime ?: Long.MAX_VALUE) ||
                        currentPosition > (timelineItem.absoluteEndTime ?: Long.MIN_VALUE)) {
                        updateCurrentTimelineItemIndex.set(true)
                        val timelineItemIndex = getTimelineItemIndex(ContentType.FEATURE, position)
                        // When seeking, the predecessor of the index found for the seek target is
                        // used. Otherwise the index is recomputed, since the flag was just raised,
                        // and its predecessor is used. Index 0 has no predecessor, so getOrNull
                        // returns null and the offset stays.
                        val contentOffset = if (isSeeking) {
                            currentTimeline.items.getOrNull(timelineItemIndex.toInt() - 1)?.contentInfo?.metadata
                        } else {
                            currentTimeline.items.getOrNull(getCurrentTimelineItemIndex().toInt() - 1)?.contentInfo?.metadata
                        }
                        // update main content offset
                        if (contentOffset is AdMetadataData) {
                            // Example: position 95000 leaves item [60000, 90000), the next feature
                            // item is index 3, and item 2 carries offsetInMs 20000. The offset
                            // becomes 20000.
                            this@PlayerImpl.mainContentOffsetMs = contentOffset.offsetInMs
                        }
                    }
                }
            }
            val timeUnit = currentContent!!.videoType.timeUnit
            // Continuing the example, 95000 - 20000 gives 75000 as the position inside the
            // content.
            val positionInContent = synchronized(mainContentOffsetMsUpdateMutex) {
                position - mainContentOffsetMs
            }
            val timeData = TimeDataImpl(timeUnit, positionInContent, playableRange, getCurrentTimelineItemIndex())
            onPlayerEvent(PlayerEvent.TimeDataChange(timeData), playbackTimeDateChangeEventListenerSet,
                playbackTimeDateChangeOneTimeEventListenerSet)
        } else {
            // An index past the end of the timeline publishes nothing for the ad.
            if (getCurrentTimelineItemIndex().toInt() >= currentTimeline.items.size) {
                return
            }
            val timeUnit = currentContent!!.videoType.timeUnit
            val adStartTime = (currentTimeline.items[getCurrentTimelineItemIndex().toInt()] as TimelineItemData).absoluteStartTime
            // Position inside the ad is measured from its item's absolute start and floored at 0.
            // Raw 31500 with a start of 30000 gives 1500, raw 29000 gives 0, and a missing start
            // leaves the raw position.
            val timeData = TimeDataImpl(
                timeUnit,
                (position - (adStartTime ?: 0L)).coerceAtLeast(0L),
                playableRange,
                getCurrentTimelineItemIndex()
            )
            onPlayerEvent(PlayerEvent.TimeDataChange(timeData), playbackTimeDateChangeEventListenerSet, playbackTimeDateChangeOneTimeEventListenerSet)
        }
    }

    /**
     * Maps a [MediaErrorCode] to the player content state and error events. Fatal errors move the player
     * to the error state, Sye errors restart the content with DASH forced, any other error is dropped.
     */
    private fun handleMediaError(errorCode: MediaErrorCode?) {
        // A null code is treated as a renderer error when looking it up in the map.
        val mediaErrorCode = errorCode ?: StandardErrorCode.PLAYBACK_RENDERER_ERROR
        val errorTypeMap = PlaybackErrorImpl.errorToErrorTypeMap

        // Only codes in PlaybackErrorImpl's map count as fatal. Content state Error is published,
        // then one error event chosen by type, then ERROR is fired through doTrigger directly
        // rather than queued. All callers in this class already run on the executor.
        if (errorTypeMap.keys.contains(mediaErrorCode)) {
            onPlayerEvent(PlayerEvent.ContentStateChange(ContentState.Error), playbackContentStateChangeEventListenerSet, playbackContentStateChangeOneTimeEventListenerSet)
            val playbackError = PlaybackErrorImpl(errorCode, config.context)
            when (playbackError.errorType) {
                ErrorType.PlayerError -> onPlayerEvent(PlayerEvent.PlayerError(playbackError),
                        playerErrorEventListenerSet, playerErrorOneTimeEventListenerSet)
                ErrorType.ContentError -> onPlayerEvent(PlayerEvent.ContentError(playbackError),
                        contentErrorEventListenerSet, contentErrorOneTimeEventListenerSet)
                else -> DLog.warnf(SDKPlayerLogger.concatTemplate("handleMediaError unknown errorType(%s)"), playbackError.errorType)
            }
            DLog.errorf(PLAYER_IMPL_LOG_PREFIX + ":" + "Encountered a fatal error: %s of type: %s", playbackError, playbackError.errorType.name)
            doTrigger(Triggers().Error())
        } else if ((errorCode === SyeMediaErrorCodeExtra.UDP_BLOCKED || errorCode === SyeMediaErrorCodeExtra.FALLBACK_MIDSTREAM
                        || errorCode is SyeMediaErrorCode)) {
            SDKPlayerLogger.log("Falling back to DASH from Sye as a result of " + errorCode?.name)
            // Sye codes restart the same content with forceDash set. unload() queues Unload(null),
            // and start queues Unload, Load and Play behind it.
            val forceDashContentData = (currentContent as ContentConfigData).copy(forceDash = true)
            unload()
            start(forceDashContentData, innerRenderingConfig)
        } else {
            // All other codes are only logged, and the state machine is left where it is.
            DLog.logf(PLAYER_IMPL_LOG_PREFIX + ":" + "Encountered a non-fatal error: %s, dropping the error.", if (errorCode == null) null else errorCode.name)
        }
    }

    internal fun setPresentationAndAttachListeners(videoPresentation: VideoPresentation) {
        this.videoPresentation = videoPresentation
        // The player is replaced before the early return, so even without callbacks the states can
        // control the new presentation.
        videoPlayer = this.videoPresentation!!.player

        // For players other than the SDK player, engine events reach client listeners only when
        // this config flag is on.
        if (!isSDKPlayer && !PlayerImplConfig.enablePlayerEventCallbacksForPVOR.value) {
            return
        }

        // Ad hooks are added only when the presentation supports ads. Each call attaches new
        // listener instances.
        val adEnabledPresentation = this.videoPresentation as? AdEnabledVideoPresentation
        val planUpdateListener = PlaybackAdPlanUpdateListener()
        adPlanUpdateListener = planUpdateListener
        adEnabledPresentation?.addAdPlanUpdateListener(planUpdateListener)

        adEnabledPresentation?.setAdEventListener(PlaybackAdEventListener())

        // Each listener is a new instance that maps one group of engine callbacks to player
        // events.
        videoPlayer.addListener(PlaybackStateEventListenerImpl())
        videoPlayer.addListener(PlaybackContentStateChangeEventListenerImpl())
        videoPlayer.addListener(PlaybackSessionBufferEventListenerImpl())
        videoPlayer.addListener(PlaybackAudioTrackChangeListenerImpl())
        videoPlayer.addListener(PlaybackTimeDataChangeEventListenerImpl())
        videoPlayer.addListener(PlaybackAdStateChangeListenerImpl())
    }

    private fun reportInteractionPlay() {
        // The cause is Autoplay when the content's playback experiences contain Autoplay, and
        // Customer otherwise.
        val isAutoPlay = currentContent?.playbackExperiences?.contains(PlaybackExperience.Autoplay) == true
        val cause = if (isAutoPlay) AloysiusInteractionReporter.Cause.Autoplay else AloysiusInteractionReporter.Cause.Customer
        reportEvent(AloysiusInteractionReporter.Type.Play, cause)

        // Report OPEN to Aloysius.
        if (isSDKPlayer && !playbackOpenSent.getAndSet(true)) {
            aloysiusInteractionReporter.reportOpen()
            DLog.logf(PLAYER_IMPL_LOG_PREFIX + ":" + "Logged Aloysius Sdk Playback event of type Open")
        }
    }

    private fun reportInteractionStop() {
        // Report an Interaction to Aloysius.
        if (videoRenderingSettingsSetOnPresentation.get()) {
            reportEvent(AloysiusInteractionReporter.Type.Stop)
        }
    }

    private fun reportPlaybackExit() {
        // Report an Playback to Aloysius.
        if (isSDKPlayer && !playbackExitReported) {
            aloysiusPlaybackReporter?.reportPlaybackExit(null)
            DLog.logf(PLAYER_IMPL_LOG_PREFIX + ":" + "Logged Aloysius Sdk Playback event of type Exit")
            playbackExitReported = true
        }
    }

    private fun reportEvent(type: AloysiusInteractionReporter.Type, cause: AloysiusInteractionReporter.Cause? = null) {
        // The source is always PlayerSDK and the third argument is always null.
        aloysiusInteractionReporter.reportEvent(type, AloysiusInteractionReporter.Source.PlayerSDK, null, cause)
        DLog.logf("$PLAYER_IMPL_LOG_PREFIX:Logged Aloysius Sdk Interaction of type $type, with Cause $cause")
    }

    /**
     * Gets the index of the item in [currentTimeline] that matches [contentType]. Feature items are matched
     * by [position] lying inside their time range, other items by [titleId] (ignoring case).
     * Falls back to the timeline item index of the current time data.
     */
    private fun getTimelineItemIndex(contentType: ContentType, position: Long, titleId: String? = null): Long {
        // Feature ranges are half-open: 60000 matches [60000, 90000) but 90000 does not. Absolute
        // times from TimelineItemData take precedence over startTime and endTime, a missing bound
        // is open, and the first match wins.
        for ((index, item) in currentTimeline.items.withIndex()) {
            if (item.contentInfo.contentType == contentType) {
                if (contentType == ContentType.FEATURE) {
                    val start = (item as? TimelineItemData)?.absoluteStartTime ?: item.startTime
                    val end = (item as? TimelineItemData)?.absoluteEndTime ?: item.endTime
                    if (position >= (start ?: Long.MIN_VALUE) && position < (end ?: Long.MAX_VALUE)) {
                        return index.toLong()
                    }
                } else if (titleId != null && titleId.equals(item.contentInfo.titleId, true)) {
                    return index.toLong()
                }
            }
        }
        // With no match, the item index of the last delivered time data is returned.
        return currentTimeData.currentTimelineItemIndex
    }

    // Binds each state to the fixed type that getType reports to the base machine.
    abstract class PlayerFeatureState(player: PlayerImpl, private val _type: Type) : StateBase<PlayerFeatureState.Type, Triggers.Type>(player) {
        enum class Type {
            IDLE, LOADING, PLAYING, PAUSED, SEEKING, UNLOADING, DESTROYED, ERROR
        }

        override fun getType() : Type {
            return _type
        }
    }

    inner class IdleState(player: PlayerImpl) : PlayerFeatureState(player, PlayerFeatureState.Type.IDLE) {
        override fun enter(trigger: Trigger<Triggers.Type>?) {
            // Idle is reached after unloading, so playing is cleared there.
            isPlaying.set(false)
        }
    }

    inner class LoadingState(player: PlayerImpl) : PlayerFeatureState(player, PlayerFeatureState.Type.LOADING) {
        override fun enter(trigger: Trigger<Triggers.Type>?) {
            // A trigger that is not a Load is logged and the state is left with nothing loaded.
            val loadTrigger = trigger as? Triggers.Load

            loadTrigger ?: run {
                DLog.warnf(PLAYER_IMPL_LOG_PREFIX + ":" + "Cast error: Trigger cannot be cast to Load")
                return
            }

            // Update rendering configuration
            val renderingConfig = loadTrigger.renderingConfig
            // Stored before validation, so a config that fails the checks below still becomes the
            // config reused by load().
            innerRenderingConfig = renderingConfig
            // CREATE and ATTACH require a parentView, and ATTACH also requires a surface.
            // Preconditions.checkNotNull throws NullPointerException from enter when they are
            // missing.
            val videoRenderingSettings: VideoRenderingSettings = when (renderingConfig.surfaceHandlingMode) {
                SurfaceHandlingMode.CREATE -> {
                    val parentView = renderingConfig.parentView
                    Preconditions.checkNotNull(parentView, "RenderingConfig must have a nonnull parentView in CREATE mode")
                    // CREATE takes the current volume from the volume feature, so a volume set
                    // before loading carries into the new settings.
                    VideoRenderingSettings(
                            parentView!!,
                            renderingConfig.systemUiFlags,
                            false,
                            renderingConfig.enableVideoTrackRecreation,
                            this@PlayerImpl._volumeFeature.getVolume(),
                            renderingConfig.ivaConfig?.webViewProvider?.let(::IVAWebViewProviderImpl),
                            renderingConfig.ivaConfig?.requestCallbacks
                    )
                }
                SurfaceHandlingMode.ATTACH -> {
                    val parentView = renderingConfig.parentView
                    Preconditions.checkNotNull(parentView, "RenderingConfig must have a nonnull parentView in ATTACH mode")
                    val playbackSurface = renderingConfig.playbackSurface
                    Preconditions.checkNotNull(playbackSurface, "RenderingConfig must have a nonnull playbackSurface in ATTACH mode")

                    VideoRenderingSettings(
                            parentView!!,
                            playbackSurface!!
                    )
                }
                SurfaceHandlingMode.AUDIO_ONLY -> {
                    VideoRenderingSettings(renderingConfig.enableVideoTrackRecreation)
                }
            }

            this@PlayerImpl.videoRenderingSettings = videoRenderingSettings
            DLog.logf(SDKPlayerLogger.concatTemplate("updateRenderingConfig(%s) generated videoRenderingSettings(%s)"), renderingConfig, videoRenderingSettings)

            // Get content
            var content = loadTrigger.content as ContentConfigData

            // The SDK player drops the envelope from the content before anything else uses it.
            if (content.playbackEnvelope != null && isSDKPlayer) {
                DLog.errorf("$PLAYER_IMPL_LOG_PREFIX:playbackEnvelope is not supported for non-prime video tenant use, stripping and routing to PRSv1")
                content = content.copy(playbackEnvelope = null)
            }

            // The offline download lookup is skipped for live content and trailers, so they always
            // stream.
            val storagePath =
                if (!content.videoType.isLive &&
                    content.videoType != VideoType.Trailer) {
                    downloadManager.getOfflineDownloadIfPresent(content.titleId, content.sessionContext).orNull()?.storagePath
                } else {
                    null
                }

            // The specification, options and listener are rebuilt only when the content or storage
            // path changes. Example: reloading the same title after it was downloaded changes
            // storagePath from null to a file and forces a rebuild.
            if (content != currentContent || storagePath != currentStoragePath) {
                videoOptions = videoSpecUtil.createVideoOptions(content)

                val audioStreamPreferences = this@PlayerImpl._streamFeature._audioStreamPreferences
                // Audio track ids come from the stream feature's audio preferences, and the
                // initial track is chosen from them for this content.
                val audioTrackIds = mtaUtils.generateAudioTrackIdsFromStreamMatchers(audioStreamPreferences)
                val initialAudioTrackId = mtaUtils.getInitialAudioTrackId(content, audioTrackIds)

                // Live content fetches its playback resources here
                var playbackResourcesInterface: PlaybackResourcesInterface? = null
                if (content.videoType.isLive) {
                    try {
                        playbackResourcesInterface = getLivePlaybackResources(content, initialAudioTrackId, null)
                    } catch (e: MediaException) {
                        // On failure, the error is routed through handleMediaError and entry
                        // returns before currentContent is set, so the previous content stays
                        // current.
                        handleMediaError(e.errorCode.externalCode)
                        return
                    }
                }
                videoSpecification = videoSpecUtil.createVideoSpec(content, null, audioTrackIds, initialAudioTrackId, playbackResourcesInterface, false)
                // The listener is bound to this content, so onPrepared can ignore a presentation
                // prepared for something else.
                videoPresentationEventListener = PlayerVideoPresentationEventListener(content)
            }
            // Set even on the asynchronous path, before any presentation exists.
            currentContent = content
            currentStoragePath = storagePath

            if (storagePath == null) {
                SDKPlayerLogger.log("The current content is not downloaded")
            } else {
                SDKPlayerLogger.log("The current content has been downloaded")
            }

            if (loadTrigger.isFollowedByPlaybackStart) {
                reportInteractionPlay()
            }

            if (loadTrigger.isFollowedByPlaybackStart) {
                try {
                    // Synchronous path: register with the playlist feature, fetch the presentation
                    // from the cache, notify the trigger's callback, then attach. On
                    // PrepareFailedException, the error is reported, the callback is told, and
                    // nothing is attached.
                    playlistFeature.registerStickyVideoPresentationEventListener(currentContent!!, videoPresentationEventListener!!)
                    cachedVideoPresentation = presentationCache.getPresentation(
                        videoSpecification!!, videoOptions!!, currentStoragePath, videoPresentationEventListener!!)
                    loadTrigger.callback?.onCachedPresentationCreated(cachedVideoPresentation!!)
                } catch (e : PrepareFailedException) {
                    handleMediaError(e.mError.mErrorCode)
                    loadTrigger.callback?.onPresentationError(e)
                    return
                }
                setPresentationAndAttachListeners(cachedVideoPresentation!!.mPresentation)
            } else {
                // Asynchronous path: the prepared presentation arrives later through onPrepared on
                // the executor.
                presentationCache.preparePresentationAsync(videoSpecification!!, videoOptions!!, currentStoragePath, videoPresentationEventListener!!)
            }

            isPlaying.set(false)
        }

        /**
         * Builds a streaming cache request from the content. Validated resources come from the v2
         * cache when its config asks for the v2 service for this envelope and content type, and
         * from the v1 cache otherwise.
         */
        @Throws(ContentException::class)
        private fun getLivePlaybackResources(
            config: ContentConfig,
            desiredTrackId: String?,
            rendererSchemeType: RendererSchemeType?
        ): PlaybackResourcesInterface {
            val content = config as ContentConfigData

            val request = PlayerResourcesCacheRequest(
                content.titleId,
                VideoMaterialTypeUtils.fromPlayersContentType(toPlayersContentType(content.videoType)),
                desiredTrackId,
                content.playbackToken,
                ConsumptionType.Streaming,
                content.playbackEnvelope,
                content.sessionContext,
                ContentSessionType.STREAMING,
                true,
                content.showAds,
                content.dataPrivacy?.gdprPrivacyConsent ?: EPrivacyConsentData.EMPTY,
                null
            )

            Preconditions.checkNotNull(request, "request")
            val playersContentType = VideoMaterialTypeUtils.toPlayersContentType(request.mVideoMaterialType)
            val playbackEnvelope = request.mPlaybackEnvelope
            return if (playerResourcesCache.mPlaybackResourcesV2Config.shouldCallPrsV2Service(playbackEnvelope, playersContentType)) {
                val requestKey = PRSV2ResourceRequestKey(
                    request.mTitleId,
                    request.mVideoMaterialType,
                    request.mConsumptionType,
                    request.mSessionContext,
                    false,
                    playbackEnvelope,
                    XRayPlaybackMode.PLAYBACK,
                    request.mEPrivacyConsent,
                    PRSV2ResourceRequestKey.RequestType.PLAYER,
                    null,
                    Collections.emptyList()
                )
                playerResourcesCache.mCacheV2.getValidatedResources(requestKey)
            } else {
                playerResourcesCache.mCacheV1.getValidatedResources(request)
            }
        }
    }

    inner class PlayingState(player: PlayerImpl) : PlayerFeatureState(player, PlayerFeatureState.Type.PLAYING) {
        override fun enter(trigger: Trigger<Triggers.Type>?) {
            val playTrigger = trigger as? Triggers.Play ?: run {
                DLog.warnf(playerImplLogPrefix + ":Cast error: Trigger cannot be cast to Play")
                return
            }
            // Set even after a seek, so the next seek again resolves to PLAY.
            isPlaying.set(true)
            // Coming back from a seek, the engine is not started again.
            if (playTrigger.onSeekEnd) {
                return
            }
            checkVideoPlayerInitialized()
            // Rendering settings are applied once per presentation and only for the SDK player,
            // before the first start.
            if (isSDKPlayer && videoRenderingSettingsSetOnPresentation.compareAndSet(false, true)) {
                videoPresentation?.setRenderingSettings(videoRenderingSettings)
            }
            videoPlayer.start()
        }
    }

    inner class PausedState(player: PlayerImpl) : PlayerFeatureState(player, PlayerFeatureState.Type.PAUSED) {
        override fun enter(trigger: Trigger<Triggers.Type>?) {
            val pauseTrigger = trigger as? Triggers.Pause ?: run {
                DLog.warnf(playerImplLogPrefix + ":Cast error: Trigger cannot be cast to Pause")
                return
            }
            isPlaying.set(false)
            if (pauseTrigger.onSeekEnd) {
                return
            }
            checkVideoPlayerInitialized()
            // The engine is paused only when the last reported state is Playing. Pausing is
            // recorded so that the engine's confirmation publishes Paused.
            if (currentPlaybackState == PlaybackState.Playing) {
                externalPlaybackState = ClientPlaybackState.Pausing
                videoPlayer.pause()
            }
        }
    }

    inner class SeekingState(player: PlayerImpl) : PlayerFeatureState(player, PlayerFeatureState.Type.SEEKING) {
        override fun enter(trigger: Trigger<Triggers.Type>?) {
            val seekTrigger = trigger as? Triggers.Seek ?: run {
                DLog.warnf(playerImplLogPrefix + ":Cast error: Trigger cannot be cast to Seek")
                return
            }
            checkVideoPlayerInitialized()

            // Keep the seek position inside the playable range
            val rangeStart = currentTimeData.playableRange.start
            // Clamp example: with range [0, 120000], a request of -500 becomes 0 and 200000
            // becomes 120000. A null start counts as 0 and a null end as unbounded.
            val atLeastStart = maxOf(seekTrigger.position, rangeStart ?: 0L)
            val rangeEnd = currentTimeData.playableRange.end
            seekPosition.set(minOf(atLeastStart, rangeEnd ?: Long.MAX_VALUE))

            // Epoch-based time data, used for live windows with a controller, seeks by UTC time.
            // All other content seeks by content position.
            if (currentTimeData.unit == TimeUnit.EPOCH_MILLIS) {
                videoPlayer.seekToUTC(seekPosition.get())
            } else {
                videoPlayer.seekTo(seekPosition.get())
            }

            // Fires PLAY or PAUSE with the seek-end flag synchronously to leave seeking. Those
            // states then skip calling start or pause on the engine.
            if (isPlaying.get()) {
                doTrigger(Triggers().Play(true))
            } else {
                doTrigger(Triggers().Pause(true))
            }
        }
    }

    inner class UnloadingState(player: PlayerImpl) : PlayerFeatureState(player, PlayerFeatureState.Type.UNLOADING) {
        override fun enter(trigger: Trigger<Triggers.Type>?) {
            val unloadTrigger = trigger as? Triggers.Unload ?: run {
                DLog.warnf(playerImplLogPrefix + ":Cast error: Trigger cannot be cast to Unload")
                return
            }

            val content = currentContent
            // Teardown happens only when content exists and differs from the trigger's new
            // content. An Unload carrying the same content keeps the presentation.
            if (content != null && content != unloadTrigger.newContent) {
                // Stop is reported here only when switching content, because unload() and
                // destroy() report it before queueing.
                if (unloadTrigger.newContent != null) {
                    reportInteractionStop()
                }
                cachedVideoPresentation = null
                videoPresentation = null
                // The placeholder makes checkVideoPlayerInitialized fail until a new presentation
                // is attached.
                videoPlayer = UninitializedVideoPlayer()
                // The second argument is false only when destroying.
                presentationCache.destroyPresentationAsync(videoSpecification!!, !unloadTrigger.isDestroyed)
                // Marks the old listener so that its pending completion, error and prepare
                // callbacks do nothing.
                videoPresentationEventListener?.isPresentationDestroyTriggered = true
                currentContent = null
                videoSpecification = null
                videoOptions = null
                currentStoragePath = null
                currentAdPlan = EmptyAdPlan.INSTANCE
                videoRenderingSettings = VideoRenderingSettings()
                // Cleared so the next presentation gets its rendering settings, and so no Stop is
                // reported until it plays.
                videoRenderingSettingsSetOnPresentation.set(false)
                isAdBreakPlayed.set(false)
                seekPosition.set(0L)

                // Detach the stream feature from the presentation
                val streamFeature = _streamFeature
                // The stream feature's listeners are removed from the old player before its
                // presentation reference is dropped.
                streamFeature._videoPresentation?.player?.removeListener(streamFeature.audioTrackChangeListener)
                streamFeature._videoPresentation?.player?.removeListener(streamFeature.qualityChangeListener)
                streamFeature._videoPresentation = null
                streamFeature.audioStreamGroup?.videoPresentation = null
                val timedTextStreamGroup = streamFeature.timedTextStreamGroup
                if (timedTextStreamGroup != null) {
                    // The timed text group is destroyed on its main-thread handler, after its
                    // reference below is already cleared.
                    timedTextStreamGroup.mainThreadHandler.post { timedTextStreamGroup.destroy() }
                }
                streamFeature.audioStreamGroup = null
                streamFeature.videoStreamGroup = null
                streamFeature.timedTextStreamGroup = null

                // Reset the volume feature
                _volumeFeature.innerPlaybackExperienceController = null
                // Volume resets to 1.0 only on destroy. A plain unload keeps it for the next
                // content.
                if (unloadTrigger.isDestroyed) {
                    _volumeFeature.innerVolume = 1.0f
                }

                // Reset the video preview feature
                if (_videoPreviewAssetFeature.isEnabled) {
                    // The trickplay listeners are detached and its folder is deleted from the
                    // plugin's storage path.
                    val videoPreviewFeature = _videoPreviewAssetFeature.videoPreviewFeature
                    val trickplayController = videoPreviewFeature.mTrickplayController
                    if (trickplayController != null && videoPreviewFeature.mHasPlaybackStarted) {
                        trickplayController.mPlaybackEventDispatch.mProgressEventListenerProxy
                            .removeListener(trickplayController.mProgressListener)
                        videoPreviewFeature.mTrickplayController = null
                    }
                    val playbackEventDispatch = videoPreviewFeature.mPlaybackEventDispatch
                    if (playbackEventDispatch != null) {
                        playbackEventDispatch.mStateEventListenerProxy.removeListener(videoPreviewFeature.mPlaybackStartListener)
                    }
                    videoPreviewFeature.mHasPlaybackStarted = false
                    videoPreviewFeature.mIsImageDownloadEnabled = false
                    val trickplayPlugin = videoPreviewFeature.mTrickplayPlugin
                    if (trickplayPlugin != null) {
                        DiskUtils.deleteFile(File(trickplayPlugin.mPluginContext.mStoragePath, "trickplay"))
                    }
                    videoPreviewFeature.mVideoPlayer = null
                    if (unloadTrigger.isDestroyed) {
                        _videoPreviewAssetFeature.videoPreviewFeature.mIsFeatureDestroyed.set(true)
                    }
                }

                // Reset the debug dialog
                val dialog = debugDialogFeature.mDialog
                // The dialog is dismissed here, while the diagnostics controller is cleared later
                // on the feature's handler.
                if (dialog != null) {
                    dialog.dismiss()
                    debugDialogFeature.mDialog = null
                    debugDialogFeature.mDebugDialogButton = null
                }
                if (debugDialogFeature.mDiagnosticsController != null) {
                    debugDialogFeature.mHandler.post { debugDialogFeature.mDiagnosticsController = null }
                }
                debugDialogFeature.mIsActive = false
                debugDialogFeature.mDebugDialogButton = null
                debugDialogFeature.mDialogBuilder = null
                debugDialogFeature.mContext = null

                // Clear the cached presentations of the playlist when destroying
                synchronized(playlistFeature.playlistMutex) {
                    // Playlist trackers are cleared only when destroying, under the playlist lock.
                    if (unloadTrigger.isDestroyed) {
                        for (tracker in playlistFeature.cachedPresentationToTrackerMap.values) {
                            tracker.clear(unloadTrigger.isDestroyed)
                        }
                    }
                }
                isPlaying.set(false)
            } else if (unloadTrigger.isDestroyed) {
                reportPlaybackExit()
            }

            // Chains synchronously to destroyed or idle, so the machine never rests in unloading.
            if (unloadTrigger.isDestroyed) {
                doTrigger(Triggers().Destroy())
            } else {
                doTrigger(Triggers().Idle())
            }
        }
    }

    inner class DestroyedState(player: PlayerImpl) : PlayerFeatureState(player, PlayerFeatureState.Type.DESTROYED) {
        override fun enter(trigger: Trigger<Triggers.Type>?) {
            // Only a Destroy trigger releases resources and the latch.
            if (trigger !is Triggers.Destroy) {
                DLog.warnf(playerImplLogPrefix + ":Cast error: Trigger cannot be cast to Destroy")
                return
            }
            DLog.logf(playerImplLogPrefix + ":Rothko player entered Destroyed state. Dropping all further calls to the player")
            isPlaying.set(false)
            networkConnectionManager.unregisterListener(connectivityChangeListener)
            // Every listener set is emptied under its own lock, so later engine callbacks notify
            // nobody.
            for (listenerSet in eventListenerSetSet) {
                synchronized(listenerSet) {
                    listenerSet.clear()
                }
            }
            // Releases the thread blocked in destroy().
            destroyedLatch.countDown()
        }
    }

    inner class ErrorState(player: PlayerImpl) : PlayerFeatureState(player, PlayerFeatureState.Type.ERROR) {
        override fun enter(trigger: Trigger<Triggers.Type>?) {
            // Only playing is cleared. Leaving this state requires an UNLOAD.
            isPlaying.set(false)
        }
    }

    private inner class PlaybackStateEventListenerImpl : PlaybackStateEventListener by BasePlaybackStateEventListener() {
        override fun onPause(context: PlaybackEventContext?) {
            // An engine pause that was not requested through pause() publishes nothing.
            if (externalPlaybackState == ClientPlaybackState.Pausing) {
                onPlayerEvent(PlayerEvent.PlaybackStateChange(PlaybackState.Paused), playbackStateChangeEventListenerSet, playbackStateChangeOneTimeEventListenerSet)
                externalPlaybackState = ClientPlaybackState.Paused
            }
        }

        override fun onResume(context: PlaybackEventContext?) {
            // Playing is published only after a confirmed Paused, but the state is always set to
            // Playing.
            if (externalPlaybackState == ClientPlaybackState.Paused) {
                onPlayerEvent(PlayerEvent.PlaybackStateChange(PlaybackState.Playing), playbackStateChangeEventListenerSet, playbackStateChangeOneTimeEventListenerSet)
            }
            externalPlaybackState = ClientPlaybackState.Playing
        }

        override fun onSeekStart(seekTarget: TimeSpan?, context: PlaybackEventContext?) {
            seekTarget ?: run {
                DLog.warnf(PLAYER_IMPL_LOG_PREFIX + ":" + "Provided seek time is null")
                return
            }

            // The override is raised and time data for the target is published under the offset
            // lock. Index lookups then use the seek target before the engine reports new
            // positions.
            synchronized(mainContentOffsetMsUpdateMutex) {
                seekOverride.set(true)
                initializeTimeData(seekTarget.totalMilliseconds, true)
            }
        }

        /**
         * Publishes Playing on the first start or after a confirmed pause, then tells the cyclic
         * controller that playback started.
         */
        override fun onStart(context: PlaybackEventContext?) {
            // Ensures that the videoPlayer is no longer in an uninitialized state
            checkVideoPlayerInitialized()

            // onStart fires the Playing state upon the first onStart playback event
            if (externalPlaybackState == ClientPlaybackState.Uninitialized || externalPlaybackState == ClientPlaybackState.Paused) {
                onPlayerEvent(PlayerEvent.PlaybackStateChange(PlaybackState.Playing), playbackStateChangeEventListenerSet, playbackStateChangeOneTimeEventListenerSet)
            }

            externalPlaybackState = ClientPlaybackState.Playing
            aloysiusCyclicEventMasterController.onPlaybackStarted()
        }

        override fun onStop(context: PlaybackEventContext?) {
            // Runs under the controller's mutex and passes false to its listeners.
            synchronized(aloysiusCyclicEventMasterController.mMutex) {
                aloysiusCyclicEventMasterController.triggerListeners(false)
            }
        }
    }

    private inner class PlaybackContentStateChangeEventListenerImpl : PlaybackContentEventListener by AbstractPlaybackContentEventListener {
        override fun onContentMetadataAvailable(elements: Array<out VideoResolution>?, d: Double) {
            // Metadata arriving while content is already Ready does not move it back to Waiting.
            if (currentContentState != ContentState.Ready) {
                onPlayerEvent(PlayerEvent.ContentStateChange(ContentState.Waiting), playbackContentStateChangeEventListenerSet, playbackContentStateChangeOneTimeEventListenerSet)
            }
        }
    }

    private inner class PlaybackSessionBufferEventListenerImpl : PlaybackSessionBufferEventListener by AbstractPlaybackSessionBufferEventListener.INSTANCE {
        /**
         * Buffering start and end map straight to Waiting and Ready.
         */
        override fun onBufferStart(bufferEventType: PlaybackBufferEventType, context: PlaybackEventContext, bufferingAnalysis: BufferingAnalysis?) {
            onPlayerEvent(PlayerEvent.ContentStateChange(ContentState.Waiting), playbackContentStateChangeEventListenerSet, playbackContentStateChangeOneTimeEventListenerSet)
        }

        override fun onBufferEnd(bufferEventType: PlaybackBufferEventType, context: PlaybackEventContext) {
            onPlayerEvent(PlayerEvent.ContentStateChange(ContentState.Ready), playbackContentStateChangeEventListenerSet, playbackContentStateChangeOneTimeEventListenerSet)
        }
    }

    private inner class PlaybackAudioTrackChangeListenerImpl : AudioTrackChangeListener {
        override fun onAudioTrackChangeStarted(currentAudioTrackId: Optional<String>, desiredAudioTrackId: Optional<String>) {
            onPlayerEvent(PlayerEvent.ContentStateChange(ContentState.Waiting), playbackContentStateChangeEventListenerSet, playbackContentStateChangeOneTimeEventListenerSet)
        }

        override fun onAudioTrackChangeCompleted(status: AudioTrackChangeListener.Status) {
            onPlayerEvent(PlayerEvent.ContentStateChange(ContentState.Ready), playbackContentStateChangeEventListenerSet, playbackContentStateChangeOneTimeEventListenerSet)
            // When paused as a track change completes, playback resumes. Play is queued and
            // Playing is published at once, without waiting for engine confirmation.
            if (externalPlaybackState == ClientPlaybackState.Paused) {
                doTriggerAsync(Triggers().Play(false))
                onPlayerEvent(PlayerEvent.PlaybackStateChange(PlaybackState.Playing), playbackStateChangeEventListenerSet, playbackStateChangeOneTimeEventListenerSet)
                externalPlaybackState = ClientPlaybackState.Playing
            }
        }
    }

    inner class PlaybackTimeDataChangeEventListenerImpl : PlaybackTimeDataEventListener {
        /**
         * Each engine position update goes through initializeTimeData, which drops it when neither
         * position nor item index changed.
         */
        override fun onTimeDataChange(position: Long) {
            initializeTimeData(position)
        }
    }

    private inner class PlaybackAdStateChangeListenerImpl : PlaybackAdStateChangeListener by AbstractPlaybackAdStateChangeListener {
        override fun onAdPlaybackLoaded() {
            onPlayerEvent(PlayerEvent.ContentStateChange(ContentState.Ready), playbackContentStateChangeEventListenerSet, playbackContentStateChangeOneTimeEventListenerSet)
        }

        override fun onAdPlaybackPaused() {
            // As with onPause, a paused ad publishes only when a pause was requested.
            if (externalPlaybackState == ClientPlaybackState.Pausing) {
                onPlayerEvent(PlayerEvent.PlaybackStateChange(PlaybackState.Paused), playbackStateChangeEventListenerSet, playbackStateChangeOneTimeEventListenerSet)
                externalPlaybackState = ClientPlaybackState.Paused
            }
        }

        override fun onAdPlaybackPlaying() {
            if (externalPlaybackState == ClientPlaybackState.Uninitialized || externalPlaybackState == ClientPlaybackState.Paused) {
                onPlayerEvent(PlayerEvent.PlaybackStateChange(PlaybackState.Playing), playbackStateChangeEventListenerSet, playbackStateChangeOneTimeEventListenerSet)
            }
            externalPlaybackState = ClientPlaybackState.Playing
        }
    }

    // Callbacks hop onto the executor so they are ordered with triggers. The destroy flag is read
    // there, after any Unload queued earlier has run.
    inner class PlayerVideoPresentationEventListener(val listenerContent: ContentConfig) :
        VideoPresentationEventListener by AbstractVideoPresentationEventListener {
        var isPresentationDestroyTriggered = false

        /**
         * Completion of content that is still current queues an Unload with no new content.
         */
        override fun onCompletion(presentation: VideoPresentation) {
            executor.execute {
                if (!isPresentationDestroyTriggered) {
                    unload()
                }
            }
        }

        override fun onError(presentation: VideoPresentation?, errorCode: MediaErrorCode?) {
            executor.execute {
                if (!isPresentationDestroyTriggered) {
                    handleMediaError(errorCode)
                }
            }
        }

        /**
         * Attaches only when the presentation is still live, the content is still current, and no
         * presentation is attached yet.
         */
        override fun onPrepared(preparedVideoPresentation: VideoPresentation, playbackDataSource: PlaybackDataSource) {
            executor.execute {
                if (!isPresentationDestroyTriggered && listenerContent == currentContent && videoPresentation == null) {
                    setPresentationAndAttachListeners(preparedVideoPresentation)
                }
            }
        }

        /**
         * Exit is reported only once destroy() has started.
         */
        override fun onTerminated() {
            executor.execute {
                if (isPlayerDestroyed) {
                    reportPlaybackExit()
                }
            }
        }
    }

    private inner class PlaybackAdPlanUpdateListener : AdPlanUpdateListener {
        /**
         * Both updates run on the executor, so they never race with state entry code.
         */
        override fun onPlanUpdated(updatedAdPlan: AdPlan) {
            executor.execute { currentAdPlan = updatedAdPlan }
        }

        override fun onTimelineUpdated() {
            executor.execute { updateCurrentTimelineItemIndex.set(true) }
        }
    }

    private inner class PlaybackAdEventListener: AdEnabledVideoEventListener by NoopAdEnabledVideoEventListener.INSTANCE {
        var isSubtitlesEnabled = false

        override fun onBeginAdBreak(adBreak: AdBreak) {
            // Queues a Play trigger at every ad break start.
            doTriggerAsync(Triggers().Play(false))
            isAdBreakPlayed.set(adBreak.isPlayed)
            val timedTextStreamGroup = _streamFeature.timedTextStreamGroup
            isSubtitlesEnabled = if (timedTextStreamGroup != null) {
                // Captions are hidden during the break when subtitles are enabled. The remembered
                // setting turns them back on at the end of the break or on a break error.
                timedTextStreamGroup.playbackSubtitleFeature.mSubtitleConfig.getSubtitlePreferences().mEnabled
            } else {
                false
            }
            // hide captions during the ad break
            if (isSubtitlesEnabled) {
                _streamFeature.timedTextStreamGroup?.showCaptions(false)
            }

            aloysiusCyclicEventMasterController.onPlaybackStarted()
        }

        /**
         * Raises the dirty flag and publishes time data for the ad, which is 0 here because the
         * default position is 0.
         */
        override fun onBeginAdClip(adClip: AdClip) {
            currentAdClip = adClip
            updateCurrentTimelineItemIndex.set(true)
            initializeTimeData()
        }

        override fun onAdBreakError(adBreak: AdBreak, adError: AdError) {
            if (isSubtitlesEnabled) {
                _streamFeature.timedTextStreamGroup?.showCaptions(true)
            }
        }

        override fun onAdClipError(adClip: AdClip, adError: AdError) {
            // Clearing the clip sends later updates through the feature branch of
            // initializeTimeData.
            currentAdClip = null
        }

        override fun onEndAdBreak(adBreak: AdBreak) {
            if (isSubtitlesEnabled) {
                _streamFeature.timedTextStreamGroup?.showCaptions(true)
            }
        }

        override fun onEndAdClip(adClip: AdClip) {
            currentAdClip = null
        }
    }

    object PlayerImplConfig : com.amazon.avod.media.framework.config.MediaConfigBase() {
        /**
         * Defaults to false. setPresentationAndAttachListeners reads it for players other than the
         * SDK player.
         */
        val enablePlayerEventCallbacksForPVOR = newBooleanConfigValue("playerSdk_enablePlayerEventCallbacksForPVOR", false)
    }
}
