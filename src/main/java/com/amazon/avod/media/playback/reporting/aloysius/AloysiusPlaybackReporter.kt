/*
 * Turns player, ad and content-download events into playback media events and adds them to a
 * shared MediaEventQueue, using AloysiusPlaybackStateTracker to follow whether the main feature or
 * an ad is playing or paused. The order of calls matters: initialize() registers this object on
 * the optional event buses, and initializeVideoPlayback must complete the latch before the
 * handlers' checkInitialized calls pass. Once that is done, produce() adds periodic Update events,
 * and terminate() unregisters from the buses. Handlers set the consumption id from session ids;
 * createMediaEvent records each action name against that id so ReadyToWatch is sent once per id.
 * Dropped frames are reported as deltas from per-player running totals kept between calls.
 */
package com.amazon.avod.media.playback.reporting.aloysius

import com.amazon.avod.content.event.ContentEventFragmentDownloaded
import com.amazon.avod.content.event.ContentManagementEventBus
import com.amazon.avod.content.smoothstream.manifest.acquisition.events.NewContentDownloadedEvent
import com.amazon.avod.event.AdEventTransport
import com.amazon.avod.event.PlaybackEventTransport
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.ads.AdClipVideoPlayerSetEvent
import com.amazon.avod.media.ads.AdClipVideoPlayerUnsetEvent
import com.amazon.avod.media.ads.internal.config.AdsConfig
import com.amazon.avod.media.events.MediaEventProducer
import com.amazon.avod.media.events.MediaEventQueue
import com.amazon.avod.media.events.model.MediaEvent
import com.amazon.avod.media.playback.VideoPlayer
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporter.PlaybackMediaEvent.Action
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporter.PlaybackMediaEvent.ContentContext
import com.amazon.avod.media.playback.support.Buffer
import com.amazon.avod.media.playback.support.PlayerStatistics
import com.amazon.avod.media.service.AVODServiceConfig
import com.amazon.avod.playback.PlaybackExperienceController
import com.amazon.avod.playback.event.playback.AdPlaybackCompletedEvent
import com.amazon.avod.playback.event.playback.AdPlaybackLoadedEvent
import com.amazon.avod.playback.event.playback.AdPlaybackPausedEvent
import com.amazon.avod.playback.event.playback.AdPlaybackPlayingEvent
import com.amazon.avod.playback.event.playback.AdPlaybackStartedEvent
import com.amazon.avod.playback.event.playback.BufferStartEvent
import com.amazon.avod.playback.event.playback.PauseEvent
import com.amazon.avod.playback.event.playback.PlaybackLoadedEvent
import com.amazon.avod.playback.event.playback.PlaybackStartEvent
import com.amazon.avod.playback.event.playback.ResumeEvent
import com.amazon.avod.playback.event.playback.SeekStartEvent
import com.amazon.avod.playback.session.ConsumptionIdProvider
import com.amazon.avod.playback.sye.events.SyePlaybackStartEvent
import com.amazon.avod.util.DLog
import com.amazon.avod.util.InitializationLatch
import com.fasterxml.jackson.annotation.JsonInclude
import com.google.common.base.Preconditions
import com.google.common.eventbus.Subscribe
import java.util.concurrent.TimeUnit

/**
 * Produces Aloysius events for playback.
 * This implementation must be threadsafe.
 */
open class AloysiusPlaybackReporter(
    queue: MediaEventQueue,
    eventBus: ContentManagementEventBus?,
    eventTransport: PlaybackEventTransport?,
    adEventTransport: AdEventTransport?,
    consumptionIdProvider: ConsumptionIdProvider,
    playbackStarted: Boolean,
    stateTracker: AloysiusPlaybackStateTracker,
    adsConfig: AdsConfig,
    avodServiceConfig: AVODServiceConfig
    ) : AloysiusPlaybackReporterInterface, MediaEventProducer {

    /**
     * Every event built by this class is added to this queue, and it also supplies the app
     * instance id; a null queue fails construction with checkNotNull.
     */
    @JvmField
    val mMediaEventQueue: MediaEventQueue = Preconditions.checkNotNull(queue, "mediaEventQueue")
    /**
     * The three buses may be null; register and unregister skip a null one, so the reporter still
     * works with fewer sources.
     */
    private val mEventBus: ContentManagementEventBus?
    private val mEventTransport: PlaybackEventTransport?
    private val mAdEventTransport: AdEventTransport?
    @JvmField
    val mConsumptionIdProvider: ConsumptionIdProvider
    /**
     * Gates the handlers on video playback setup: initializeVideoPlayback starts and completes it,
     * handlers call checkInitialized, and produce() only tests isInitialized and returns quietly.
     */
    private val mInitializationLatch = InitializationLatch(this)

    /**
     * Becomes true on a main PlaybackStartEvent and false on reportPlaybackExit; produce() sends
     * Feature updates only while it is true, and the primary constructor may preset it.
     */
    @JvmField
    var mPlaybackStarted: Boolean = false
    /**
     * Main player, required by createMediaEvent for statistics and by the feature playhead; it is
     * set once through initializeVideoPlayback.
     */
    private var mVideoPlayer: VideoPlayer? = null
    /**
     * Ad clip player set and cleared by the ad clip events; while it is non-null, AdBreak events
     * take their statistics and playhead from it.
     */
    private var mCurrentAdVideoPlayer: VideoPlayer? = null
    private var mPlaybackExperienceController: PlaybackExperienceController? = null
    private var mClientId: String? = null
    /**
     * Last cumulative dropped-frame totals seen from the main and ad players, kept as baselines so
     * each event reports only frames dropped since the previous event of that kind.
     */
    private var mPrimaryTotalDroppedFrames: Int = 0
    private var mAdTotalDroppedFrames: Int = 0
    /**
     * Chooses live reporting: livehead from the experience controller and the UTC position for the
     * feature playhead.
     */
    private var mIsLive: Boolean = false

    /**
     * Handlers read playerCurrentState before calling trigger, because trigger moves the tracker
     * and the event choice depends on the state before the move.
     */
    @JvmField
    var mAloysiusPlaybackStateTracker: AloysiusPlaybackStateTracker
    /**
     * Both config flags are read once here into vals, so later config changes do not alter this
     * instance.
     */
    private val mIsAdsAloysiusStateTransitionEnabled: Boolean

    private val mShouldReportPlayheadInLive: Boolean

    init {
        mConsumptionIdProvider = Preconditions.checkNotNull(consumptionIdProvider, "consumptionIdProvider")

        mEventBus = eventBus
        mEventTransport = eventTransport
        mAdEventTransport = adEventTransport

        mPlaybackStarted = playbackStarted
        mAloysiusPlaybackStateTracker = Preconditions.checkNotNull(stateTracker, "stateTracker")

        Preconditions.checkNotNull(adsConfig, "adsConfig")
        mIsAdsAloysiusStateTransitionEnabled = adsConfig.mIsAdsAloysiusStateTransitionEnabled.value

        mShouldReportPlayheadInLive = avodServiceConfig.mShouldReportPlayheadInLive.value
    }

    /**
     * Convenience constructor that starts with playback not started and takes the config
     * singletons.
     */
    constructor(queue: MediaEventQueue,
                eventBus: ContentManagementEventBus?,
                eventTransport: PlaybackEventTransport?,
                adEventTransport: AdEventTransport?,
                consumptionIdProvider: ConsumptionIdProvider,
                stateTracker: AloysiusPlaybackStateTracker) : this(
        queue,
        eventBus,
        eventTransport,
        adEventTransport,
        consumptionIdProvider,
        false,
        stateTracker,
        AdsConfig.getInstance(),
        AVODServiceConfig.SingletonHolder.INSTANCE
    )

    /**
     * Set's up the Video Player that Aloysius will hook into for notifications and player statistics.
     */
    fun initializeVideoPlayback(videoPlayer: VideoPlayer?, playbackExperienceController: PlaybackExperienceController?, isLive: Boolean) {
        // Live streams need the controller because createMediaEvent reads liveTimeWindowEndMillis
        // from it; VOD accepts a null controller.
        Preconditions.checkState(playbackExperienceController != null || !isLive, "playbackExperienceController must be nonnull for live streams")
        // The latch is started before the player fields are written and completed after them, so a
        // handler that passes checkInitialized always sees the player and live flag set.
        mInitializationLatch.start(30, TimeUnit.SECONDS)
        mVideoPlayer = Preconditions.checkNotNull(videoPlayer, "videoPlayer")
        mPlaybackExperienceController = playbackExperienceController
        this.mIsLive = isLive
        mInitializationLatch.complete()
    }

    /**
     * Set client id
     */
    fun setClientId(clientId: String) {
        // Once set, the id is attached to every later event built by createMediaEvent.
        mClientId = Preconditions.checkNotNull(clientId, "clientId")
    }

    fun getConsumptionIdProvider(): ConsumptionIdProvider = mConsumptionIdProvider

    /**
     * {@inheritDoc}
     */
    @Synchronized
    override fun initialize() {
        // Each non-null bus gets this object as a handler, which is how the Subscribe methods and
        // the interface handlers receive events.
        if (mEventBus != null) {
            mEventBus.registerEventBusHandler(this)
        }
        if (mEventTransport != null) {
            mEventTransport.registerEventBusHandler(this)
        }
        if (mAdEventTransport != null) {
            mAdEventTransport.registerEventBusHandler(this)
        }
    }

    /**
     * Only video or audio fragments move the consumption id to their URL's session id; other
     * fragment kinds are ignored.
     */
    @Subscribe
    @Synchronized
    fun handleFragmentDownloadedEvent(event: ContentEventFragmentDownloaded) {
        mInitializationLatch.checkInitialized()
        val fragmentInformationHolder = event.mFragmentInformationHolder
        if (fragmentInformationHolder.mIsVideo || fragmentInformationHolder.mIsAudio) {
            updateConsumptionId(fragmentInformationHolder.mContentUrl.sessionId)
        }
    }

    /**
     * A download event without a content URL leaves the consumption id unchanged.
     */
    @Subscribe
    @Synchronized
    fun handleNewContentDownloadedEvent(event: NewContentDownloadedEvent) {
        mInitializationLatch.checkInitialized()
        val contentUrl = event.mContentUrl
        if (contentUrl != null) {
            updateConsumptionId(contentUrl.sessionId)
        }
    }

    @Subscribe
    @Synchronized
    fun handleAdClipVideoPlayerSet(adClipVideoPlayerSetEvent: AdClipVideoPlayerSetEvent) {
        mInitializationLatch.checkInitialized()
        // The latest set event wins; a later ad clip player replaces the earlier one without an
        // unset.
        mCurrentAdVideoPlayer = adClipVideoPlayerSetEvent.mVideoPlayer as VideoPlayer?
    }

    @Subscribe
    @Synchronized
    fun handleAdClipVideoPlayerUnset(adClipVideoPlayerUnsetEvent: AdClipVideoPlayerUnsetEvent) {
        mInitializationLatch.checkInitialized()
        // Compared by identity, so an unset for an older clip player does not clear a newer one
        // already set.
        if (mCurrentAdVideoPlayer === adClipVideoPlayerUnsetEvent.mVideoPlayer && mCurrentAdVideoPlayer != null) {
            mCurrentAdVideoPlayer = null
        }
    }

    /**
     * {@inheritDoc}
     */
    @Synchronized
    override fun handlePlaybackLoadedEvent(playbackLoadedEvent: AdPlaybackLoadedEvent) {
        // Unlike the main variant, this leaves the consumption id as it is and passes a null
        // TimeSpan, so for VOD the playhead comes from the ad player, or 0 when none is set.
        mInitializationLatch.checkInitialized()

        val action = PlaybackMediaEvent.Action.ReadyToWatch

        // hasLoggedEventForId checks the names that createMediaEvent recorded for the id, so
        // ReadyToWatch is queued at most once per consumption id.
        if (mConsumptionIdProvider.hasLoggedEventForId(mConsumptionIdProvider._consumptionId, action.name)) {
            return
        }

        mMediaEventQueue.add(createMediaEvent(action, PlaybackMediaEvent.ContentContext.AdBreak, null))
    }

    /**
     * {@inheritDoc}
     */
    @Synchronized
    override fun handlePlaybackLoadedEvent(playbackLoadedEvent: PlaybackLoadedEvent) {
        mInitializationLatch.checkInitialized()
        // The id is updated before the duplicate check, so a new session id gets its own
        // ReadyToWatch even if the previous id already logged one.
        updateConsumptionId(playbackLoadedEvent.mSessionId)

        val action = PlaybackMediaEvent.Action.ReadyToWatch

        if (mConsumptionIdProvider.hasLoggedEventForId(mConsumptionIdProvider._consumptionId, action.name)) {
            return
        }

        mMediaEventQueue.add(createMediaEvent(action, PlaybackMediaEvent.ContentContext.Feature, playbackLoadedEvent.mEventTimeStamp))
    }

    /**
     * {@inheritDoc}
     */
    @Synchronized
    override fun handlePlaybackStartEvent(playbackStartEvent: PlaybackStartEvent) {
        mInitializationLatch.checkInitialized()
        mPlaybackStarted = true
        // Example: coming from AdPlaying, if the MainStart trigger reports a move to MainPlayer, a
        // Feature Context event is queued and then a Feature Start; if the state was already
        // MainPlaying, neither is sent.
        val state = mAloysiusPlaybackStateTracker.playerCurrentState
        if (mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.MainStart) === AloysiusPlaybackStateTracker.TransitioningTo.MainPlayer) {
            if (state === AloysiusPlaybackStateTracker.PlaybackState.AdPlaying || state === AloysiusPlaybackStateTracker.PlaybackState.AdPaused) {
                mMediaEventQueue.add(createMediaEvent(Action.Context, PlaybackMediaEvent.ContentContext.Feature, playbackStartEvent.mEventTimeStamp))
            }
        }

        if (state != AloysiusPlaybackStateTracker.PlaybackState.MainPlaying) {
            mMediaEventQueue.add(createMediaEvent(Action.Start, PlaybackMediaEvent.ContentContext.Feature, playbackStartEvent.mEventTimeStamp))
        }
    }

    /**
     * Both are intentionally empty; the Sye handler is open so a subclass can report that start.
     */
    @Synchronized
    override fun handleAdPlaybackStartedEvent(adPlaybackStartedEvent: AdPlaybackStartedEvent) {}

    @Synchronized
    open fun handleSyePlaybackStartEvent(syePlaybackStartEvent: SyePlaybackStartEvent?) {}

    /**
     * {@inheritDoc}
     */
    @Synchronized
    override fun handlePlaybackPlayingEvent(playbackPlayingEvent: AdPlaybackPlayingEvent) {
        mInitializationLatch.checkInitialized()
        // Example: from MainPlaying, an AdBegin that moves to AdPlayer queues an AdBreak Context
        // and then an AdBreak Start; a Start is queued on every ad playing event.
        val state = mAloysiusPlaybackStateTracker.playerCurrentState

        if (mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.AdBegin)
                === AloysiusPlaybackStateTracker.TransitioningTo.AdPlayer) {
            if (state === AloysiusPlaybackStateTracker.PlaybackState.MainPlaying || state === AloysiusPlaybackStateTracker.PlaybackState.MainPaused) {
                mMediaEventQueue.add(createMediaEvent(Action.Context, PlaybackMediaEvent.ContentContext.AdBreak, null))
            }
        }

        // With the flag on, a tracker left in AdPaused after AdBegin is moved on by AdResume
        // before the Start event is queued.
        if (mIsAdsAloysiusStateTransitionEnabled && mAloysiusPlaybackStateTracker.playerCurrentState === AloysiusPlaybackStateTracker.PlaybackState.AdPaused) {
            mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.AdResume)
        }

        mMediaEventQueue.add(createMediaEvent(Action.Start, PlaybackMediaEvent.ContentContext.AdBreak, null))
    }

    /**
     * {@inheritDoc}
     */
    @Synchronized
    override fun handleResumeEvent(resumeEvent: ResumeEvent) {
        mInitializationLatch.checkInitialized()
        val state = mAloysiusPlaybackStateTracker.playerCurrentState
        // Unlike the start handler, the Context event here depends only on the earlier state, not
        // on what trigger returns.
        mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.MainResume)

        if (state === AloysiusPlaybackStateTracker.PlaybackState.AdPlaying || state === AloysiusPlaybackStateTracker.PlaybackState.AdPaused) {
            mMediaEventQueue.add(createMediaEvent(Action.Context, PlaybackMediaEvent.ContentContext.Feature, resumeEvent.mEventTimeStamp))
        }

        if (state !== AloysiusPlaybackStateTracker.PlaybackState.MainPlaying) {
            mMediaEventQueue.add(createMediaEvent(Action.Start, PlaybackMediaEvent.ContentContext.Feature, resumeEvent.mEventTimeStamp))
        }

    }

    @Synchronized
    override fun handleSeekStart(seekStartEvent: SeekStartEvent) {
        mInitializationLatch.checkInitialized()
        val state = mAloysiusPlaybackStateTracker.playerCurrentState

        // The tracker is always moved by MainPause, but a Stop is queued only if the feature was
        // playing, so repeated seeks send one Stop.
        mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.MainPause)
        if (state === AloysiusPlaybackStateTracker.PlaybackState.MainPlaying) {
            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Stop, PlaybackMediaEvent.ContentContext.Feature, seekStartEvent.mEventTimeStamp))
        }
    }

    /**
     * {@inheritDoc}
     */
    @Synchronized
    override fun handlePlaybackStopEvent(timeSpan: TimeSpan) {
        // Only a playing state produces a Stop; the pause trigger and the context of the Stop
        // follow whether the feature or an ad was playing, and in any other state nothing is sent.
        mInitializationLatch.checkInitialized()
        val state = mAloysiusPlaybackStateTracker.playerCurrentState

        if(state === AloysiusPlaybackStateTracker.PlaybackState.MainPlaying) {
            mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.MainPause)
            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Stop, PlaybackMediaEvent.ContentContext.Feature, timeSpan))
        } else if (state === AloysiusPlaybackStateTracker.PlaybackState.AdPlaying) {
            mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.AdPause)
            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Stop, PlaybackMediaEvent.ContentContext.AdBreak, timeSpan))
        }
    }

    @Synchronized
    fun handlePlaybackCompletedEvent(playbackCompletedEvent: AdPlaybackCompletedEvent) {
        mInitializationLatch.checkInitialized()
        val state = mAloysiusPlaybackStateTracker.playerCurrentState

        // Because && binds tighter than ||, with the flag off Stop is always queued and trigger is
        // skipped; with it on, AdPause always fires and Stop needs both a move to AdPlayer and an
        // earlier AdPlaying state.
        if (!mIsAdsAloysiusStateTransitionEnabled || mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.AdPause)
            === AloysiusPlaybackStateTracker.TransitioningTo.AdPlayer && state === AloysiusPlaybackStateTracker.PlaybackState.AdPlaying) {
            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Stop, PlaybackMediaEvent.ContentContext.AdBreak, null))
        }
    }

    /**
     * {@inheritDoc}
     */
    @Synchronized
    override fun handlePlaybackPausedEvent(playbackPausedEvent: AdPlaybackPausedEvent) {
        mInitializationLatch.checkInitialized()
        val state = mAloysiusPlaybackStateTracker.playerCurrentState

        // Same condition as for ad completion: with the flag off every ad pause sends a Stop, and
        // with it on only a pause from AdPlaying does.
        if (!mIsAdsAloysiusStateTransitionEnabled || mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.AdPause)
            === AloysiusPlaybackStateTracker.TransitioningTo.AdPlayer && state === AloysiusPlaybackStateTracker.PlaybackState.AdPlaying) {
            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Stop, PlaybackMediaEvent.ContentContext.AdBreak, null))
        }
    }

    /**
     * {@inheritDoc}
     */
    @Synchronized
    override fun handlePauseEvent(pauseEvent: PauseEvent) {
        mInitializationLatch.checkInitialized()
        val state = mAloysiusPlaybackStateTracker.playerCurrentState

        // A pause while not playing the feature changes nothing, so a second pause sends no extra
        // Stop.
        if (state === AloysiusPlaybackStateTracker.PlaybackState.MainPlaying) {
            mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.MainPause)
            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Stop, PlaybackMediaEvent.ContentContext.Feature, pauseEvent.mEventTimeStamp));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Synchronized
    override fun handleBufferStartEvent(bufferStartEvent: BufferStartEvent) {
        mInitializationLatch.checkInitialized()
        // Unlike pause and seek, a buffer start queues a Feature Stop whatever the earlier state.
        mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.MainPause)
        mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Stop, PlaybackMediaEvent.ContentContext.Feature, bufferStartEvent.mEventTimeStamp))
    }

    /**
     * Reports the exit of the playback session.
     */
    @Synchronized
    fun reportPlaybackExit(timeSpan: TimeSpan?) {
        mInitializationLatch.checkInitialized()
        // Clearing the flag stops produce() from sending further Feature updates.
        mPlaybackStarted = false
        val state = mAloysiusPlaybackStateTracker.playerCurrentState
        mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.MainStop)
        // Exit is sent only if the tracker left Uninitialized; it uses the five-argument builder
        // with null playhead and livehead, so exit events carry neither.
        if (state !== AloysiusPlaybackStateTracker.PlaybackState.Uninitialized) {
            mMediaEventQueue.add(createMediaEvent(Action.Exit, PlaybackMediaEvent.ContentContext.Feature, timeSpan, null, null))
        }
    }

    /**
     * {@inheritDoc}
     */
    @Synchronized
    override fun produce() {
        // Called periodically by the event producer machinery; before video playback is set up it
        // sends nothing rather than failing.
        if (!mInitializationLatch.isInitialized) {
            return
        }

        // An ad update takes priority; a Feature update also needs playback started, a known
        // consumption id and the MainPlaying state.
        if (mCurrentAdVideoPlayer != null && mAloysiusPlaybackStateTracker.playerCurrentState === AloysiusPlaybackStateTracker.PlaybackState.AdPlaying) {
            mMediaEventQueue.add(createMediaEvent(Action.Update, PlaybackMediaEvent.ContentContext.AdBreak, null))
        } else if (mPlaybackStarted) {
            if (mConsumptionIdProvider._consumptionId != null && mAloysiusPlaybackStateTracker.playerCurrentState === AloysiusPlaybackStateTracker.PlaybackState.MainPlaying) {
                mMediaEventQueue.add(createMediaEvent(Action.Update, PlaybackMediaEvent.ContentContext.Feature, null))
            }
        }
    }

    /**
     * Unregisters from the event buses.
     */
    @Synchronized
    override fun terminate() {
        if (mEventBus != null) {
            mEventBus.unregisterEventBusHandler(this)
        }
        // Safe-call form of the same null check used for the bus above.
        mEventTransport?.unregisterEventBusHandler(this)
        mAdEventTransport?.unregisterEventBusHandler(this)
    }

    @Synchronized
    override fun getAppInstanceId(): String = mMediaEventQueue.appInstanceId

    /**
     * Update consumption Id
     */
    fun updateConsumptionId(consumptionId: String?) {
        // Replaces the shared id, null included; the next createMediaEvent records actions under
        // the new id and attaches it to the event.
        mConsumptionIdProvider._consumptionId = consumptionId
    }

    /**
     * Create PlaybackMediaEvent with the given playhead and livehead and the current video player info
     */
    fun createMediaEvent(action: PlaybackMediaEvent.Action,
                         contentContext: PlaybackMediaEvent.ContentContext,
                         timeSpan: TimeSpan?,
                         playhead: Long?,
                         livehead: Long?): PlaybackMediaEvent {
        mInitializationLatch.checkInitialized()
        // The main player is required even for AdBreak events, since it is the fallback statistics
        // source.
        Preconditions.checkNotNull(mVideoPlayer, "mVideoPlayer")

        val builder = PlaybackMediaEvent.Builder()
        // For VOD the livehead stays null, and the field's NON_NULL annotation leaves it out of
        // the serialized event.
        if (mIsLive) {
            builder.livehead(livehead)
        }

        // record the action as sent for the current consumption id
        val currentConsumptionId = mConsumptionIdProvider._consumptionId
        // Recording happens here when the event is built, before the caller adds it to the queue;
        // the set ignores a repeated action name for the same id.
        val actionName = action.name
        if (currentConsumptionId != null) {
            val loggedEvents = mConsumptionIdProvider.eventMap[currentConsumptionId]
            if (loggedEvents != null) {
                loggedEvents.add(actionName)
            } else {
                // The first action seen for an id creates its set.
                mConsumptionIdProvider.eventMap[currentConsumptionId] = mutableSetOf(actionName)
            }
        }

        builder.action(action)
                .playhead(playhead)
                .consumptionId(mConsumptionIdProvider._consumptionId)
                .contentContext(contentContext)

        // adding client id if it exists
        if (mClientId != null) {
            builder.clientId(mClientId)
        }

        // Read once so the null check and the statistics call use the same player even if the
        // field changes.
        val localAdVideoPlayer = mCurrentAdVideoPlayer

        // AdBreak events without an ad player fall through to the main player's statistics.
        if (PlaybackMediaEvent.ContentContext.AdBreak == contentContext && localAdVideoPlayer != null) {
            var stats: PlayerStatistics
            // A player that throws while giving statistics yields EMPTY_PLAYER_STATS, so the event
            // is still built and queued.
            try {
                stats = localAdVideoPlayer.playerStatistics
            } catch (e: IllegalStateException) {
                DLog.exceptionf(e, "Exception caught when creating Aloysius playback media event.")
                stats = PlayerStatistics.EMPTY_PLAYER_STATS
            } catch (e: NullPointerException) {
                DLog.exceptionf(e, "Exception caught when creating Aloysius playback media event.")
                stats = PlayerStatistics.EMPTY_PLAYER_STATS
            }

            val rendererPerformanceData = stats.rendererPerformanceData
            val totalDroppedFrames = rendererPerformanceData.totalRenderDropNum
            // The ad total can fall when a new ad clip player starts counting from zero. For
            // example, with a baseline of 40 and a new total of 5, this reports 5 and the
            // baseline becomes 5. A later total of 12 then reports 7.
            if (totalDroppedFrames < mAdTotalDroppedFrames) {
                // the total went down, so report the new player's total instead of a negative difference
                builder.droppedFrames(Math.max(0, totalDroppedFrames))
            } else {
                builder.droppedFrames(Math.max(0, totalDroppedFrames - mAdTotalDroppedFrames))
            }
            // The baseline is clamped to zero so a negative total cannot inflate the next delta.
            mAdTotalDroppedFrames = Math.max(0, totalDroppedFrames)
            builder.averageFrameRate(rendererPerformanceData.averageFramesPerSecond)
            builder.frontBuffer(stats.frontBuffers).backBuffer(stats.backBuffer).rendererBuffer(rendererPerformanceData.rendererBuffers)

        } else {
            var stats: PlayerStatistics
            try {
                stats = mVideoPlayer!!.playerStatistics
            } catch (e: IllegalStateException) {
                DLog.exceptionf(e, "Exception caught when creating Aloysius playback media event.")
                stats = PlayerStatistics.EMPTY_PLAYER_STATS
            } catch (e: NullPointerException) {
                DLog.exceptionf(e, "Exception caught when creating Aloysius playback media event.")
                stats = PlayerStatistics.EMPTY_PLAYER_STATS
            }

            val rendererPerformanceData = stats.rendererPerformanceData
            val totalDroppedFrames = rendererPerformanceData.totalRenderDropNum
            // Unlike the ad path, a falling main total reports 0: with a baseline of 40 and a
            // total of 30 this sends 0 and the baseline becomes 30, then a total of 35 sends 5.
            builder.droppedFrames(Math.max(0, totalDroppedFrames - mPrimaryTotalDroppedFrames))
            mPrimaryTotalDroppedFrames = Math.max(0, totalDroppedFrames)
            builder.averageFrameRate(rendererPerformanceData.averageFramesPerSecond)
            builder.frontBuffer(stats.frontBuffers).backBuffer(stats.backBuffer).rendererBuffer(rendererPerformanceData.rendererBuffers)
        }

        // All three buffer lists were set above, so Buffers' null checks pass on this path.
        return builder.build()
    }

    /**
     * AdBreak uses the ad player position, or 0 when no ad player is set; the feature uses the UTC
     * position for live and the plain position for VOD.
     */
    private fun getPlayheadFromPlayerInMillis(contentContext: PlaybackMediaEvent.ContentContext): Long {
        mInitializationLatch.checkInitialized()
        Preconditions.checkNotNull(mVideoPlayer, "mVideoPlayer")
        return when (contentContext) {
            PlaybackMediaEvent.ContentContext.AdBreak -> mCurrentAdVideoPlayer?.currentPosition ?: 0L
            else -> if (mIsLive) {
                mVideoPlayer!!.currentPositionUTC
            } else mVideoPlayer!!.currentPosition
        }
    }

    /**
     * Create default PlaybackMediaEvent from current video player info
     */
    fun createMediaEvent(action: Action, contentContext: ContentContext, timeSpan: TimeSpan?): PlaybackMediaEvent {
        mInitializationLatch.checkInitialized()

        val playhead: Long?
        val livehead: Long?
        if (mIsLive) {
            Preconditions.checkNotNull(mPlaybackExperienceController, "mPlaybackExperienceController")
            // In live mode any TimeSpan is ignored, and the playhead is sent only when the config
            // flag allows it.
            playhead = if (mShouldReportPlayheadInLive) getPlayheadFromPlayerInMillis(contentContext) else null
            livehead = mPlaybackExperienceController!!.liveTimeWindowEndMillis
        } else {
            // Example: a VOD TimeSpan of 12000 ms gives playhead 12000; with a null TimeSpan the
            // player's current position is used.
            playhead = timeSpan?.totalMilliseconds ?: getPlayheadFromPlayerInMillis(contentContext)
            livehead = null
        }
        return createMediaEvent(action, contentContext, timeSpan, playhead, livehead)
    }

    /**
     * Playback session event expressed in a format suitable for consumers of media events.
     */
    class PlaybackMediaEvent private constructor(builder: Builder) : MediaEvent {

        /**
         * Tells consumers of the queue that this event is of the playback kind.
         */
        override fun getMediaEventType(): MediaEvent.MediaEventType = MediaEvent.MediaEventType.Playback

        val action: Action?

        val playhead: Long?

        @JsonInclude(JsonInclude.Include.NON_NULL)
        val livehead: Long?

        val consumptionId: String?

        val contentContext: ContentContext?

        val buffers: Buffers

        /**
         * The delta since the previous event of the same context, as computed in createMediaEvent,
         * not a running total.
         */
        val droppedFrames: Int

        /**
         * Average rendered frames per second from the player's renderer data, 0 if unset.
         */
        val averageFrameRate: Double

        val clientId: String?

        init {
            Preconditions.checkNotNull(builder, "builder")
            action = builder.mAction
            playhead = builder.mPlayhead
            livehead = builder.mLivehead
            consumptionId = builder.mConsumptionId
            contentContext = builder.mContentContext
            // Buffers rejects a null list, so build() throws NullPointerException unless
            // frontBuffer, backBuffer and rendererBuffer were all called.
            buffers = Buffers(builder.mFrontBuffers, builder.mBackBuffers, builder.mRendererBuffers)
            droppedFrames = builder.mDroppedFrames
            averageFrameRate = builder.mAverageFrameRate
            clientId = builder.mClientId
        }

        /**
         * Builder of PlaybackMediaEvent
         */
        class Builder {

            /**
             * Optional fields default to null, and the counters to 0.
             */
            var mConsumptionId: String? = null
            var mAction: Action? = null
            var mPlayhead: Long? = null
            var mLivehead: Long? = null
            var mContentContext: ContentContext? = null
            var mFrontBuffers: List<Buffer>? = null
            var mBackBuffers: List<Buffer>? = null
            var mRendererBuffers: List<Buffer>? = null
            var mDroppedFrames: Int = 0
            var mAverageFrameRate: Double = 0.0
            var mClientId: String? = null

            /**
             * Action of the playback event
             */
            fun action(action: Action): Builder {
                Preconditions.checkNotNull(action, "action type")
                mAction = action
                return this
            }

            /**
             * Playhead of playback event
             */
            fun playhead(playhead: Long?): Builder {
                // Null means no playhead and is allowed; a negative value throws
                // IllegalArgumentException.
                if (playhead != null) {
                    Preconditions.checkArgument(playhead!! >= 0, "playhead must be non negative")
                }
                mPlayhead = playhead
                return this
            }

            /**
             * playback livehead
             */
            fun livehead(livehead: Long?): Builder {
                // Same rule as the playhead: null skips the check, and a negative value throws.
                if (livehead != null) {
                    Preconditions.checkArgument(livehead!! >= 0, "livehead must be non negative")
                }
                mLivehead = livehead
                return this
            }

            /**
             * Consumption id associated with the playback event
             */
            fun consumptionId(consumptionId: String?): Builder {
                mConsumptionId = consumptionId
                return this
            }

            /**
             * Content context associated with the playback event
             */
            fun contentContext(contentContext: ContentContext): Builder {
                Preconditions.checkNotNull(contentContext, "contentContext")
                mContentContext = contentContext
                return this
            }

            /**
             * front buffer
             */
            fun frontBuffer(frontBuffers: List<Buffer>): Builder {
                Preconditions.checkNotNull(frontBuffers, "front buffers")
                mFrontBuffers = frontBuffers
                return this
            }

            /**
             * Back buffer
             */
            fun backBuffer(backBuffers: List<Buffer>): Builder {
                Preconditions.checkNotNull(backBuffers, "back buffers")
                mBackBuffers = backBuffers
                return this
            }

            /**
             * Renderer buffer
             */
            fun rendererBuffer(rendererBuffers: List<Buffer>): Builder {
                Preconditions.checkNotNull(rendererBuffers, "renderer buffers")
                mRendererBuffers = rendererBuffers
                return this
            }

            /**
             * Dropped frames
             */
            fun droppedFrames(droppedFrames: Int): Builder {
                // Callers clamp with Math.max(0, ...) because a negative delta would throw here.
                Preconditions.checkArgument(droppedFrames >= 0, "droppedFrames must be non negative")
                mDroppedFrames = droppedFrames
                return this
            }

            /**
             * Average rendered frames per second
             */
            fun averageFrameRate(averageFrameRate: Double): Builder {
                // Negative rates throw IllegalArgumentException; 0 is accepted.
                Preconditions.checkArgument(averageFrameRate >= 0, "averageFrameRate must be non negative")
                mAverageFrameRate = averageFrameRate
                return this
            }

            /**
             * Client ID
             */
            fun clientId(clientId: String?): Builder {
                mClientId = clientId
                return this
            }

            /**
             * Build a playback media event.
             *
             * @return The built instance of `PlaybackMediaEvent`.
             */
            fun build(): PlaybackMediaEvent = PlaybackMediaEvent(this)

        }

        /**
         * Front, back and renderer buffers of a playback event.
         */
        class Buffers(front: List<Buffer>?, back: List<Buffer>?, renderer: List<Buffer>?) {
            /**
             * All three lists are required; a missing one fails the whole event build.
             */
            val front: List<Buffer> = Preconditions.checkNotNull<List<Buffer>>(front, "front")
            val back: List<Buffer> = Preconditions.checkNotNull<List<Buffer>>(back, "back")
            val renderer: List<Buffer> = Preconditions.checkNotNull<List<Buffer>>(renderer, "renderer")
        }

        /**
         * Enum to determine the context of the PlaybackMediaEvent
         */
        enum class ContentContext {
            /**
             * Primary content video
             */
            Feature,

            /**
             * Additional content that appears in before, during, or
             * at the end of a primary content video.
             */
            AdBreak
        }

        /**
         * Enum to determine the action within the PlaybackMediaEvent
         */
        enum class Action {
            /**
             * Playback loaded Event.
             */
            ReadyToWatch,
            /**
             * Listed between ReadyToWatch and Start with no description, like the other actions
             * without a doc comment.
             */
            Open,
            /**
             * Playback start or resume Event.
             */
            Start,
            /**
             * Pause, Stop, Seek, Buffering Event.
             */
            Stop,
            /**
             * Context Event.
             */
            Context,
            /**
             * Update Event.
             */
            Update,
            /**
             * PlaybackSession End event.
             */
            Exit
        }
    }
}
