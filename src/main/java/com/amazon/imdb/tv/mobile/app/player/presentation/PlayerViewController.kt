/*
 * Receives the video player's callbacks as a PlayerListener and turns them into view updates,
 * player state machine actions, update-stream events and metrics for the title now playing.
 * onNewContent first supplies the per-title collaborators, onTimelineChange then stores the
 * timeline, maps its ad breaks and sizes the duration and seek bar, and each onTimeDataChange tick
 * either advances feature progress, next-up and linear program rollover or drives the ad-break
 * counter and timer. The current content, the timeline, the last feature position and three
 * AtomicBoolean flags are shared between these callbacks and the coroutines they launch on
 * Dispatchers.IO. Errors and the end of the timeline emit a STOP event and then show a dialog,
 * start the next title or finish playback.
 */
package com.amazon.imdb.tv.mobile.app.player.presentation

import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.mobile.app.player.startNewContent
import com.amazon.imdb.tv.PlaybackContent
import com.amazon.imdb.tv.PlaybackContentType
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.inappreview.InAppReviewHelper
import com.amazon.imdb.tv.mobile.app.inappreview.InAppReviewHelperImpl
import com.amazon.imdb.tv.mobile.app.metrics.MetricEvent
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.metrics.nexus.NexusActionType
import com.amazon.imdb.tv.mobile.app.metrics.nexus.NexusMetricData
import com.amazon.imdb.tv.mobile.app.player.nextup.NextUpDataFetcher
import com.amazon.imdb.tv.mobile.app.player.stateMachine.Action
import com.amazon.imdb.tv.mobile.app.player.stateMachine.PlayerStateMachine
import com.amazon.imdb.tv.mobile.app.player.ui.PlayerViewInterface
import com.amazon.imdb.tv.mobile.app.player.ui.seekbar.PlaybackTimecodeTranslator
import com.amazon.imdb.tv.mobile.app.player.updateLinearContent.LinearContentDataFetcher
import com.amazon.imdb.tv.mobile.app.player.util.TimelineUtils
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.EventEmitter
import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings
import com.amazon.imdb.tv.mobile.app.translation.TranslationManager
import com.amazon.imdb.tv.mobile.app.watchtime.WatchtimeStore
import com.amazon.imdb.tv.network.api.okhttp.UpdateStreamEventType
import com.amazon.imdb.tv.player.PlayerManager
import com.amazon.imdb.tv.player.impl.ImmutableTitleIdImpl
import com.amazon.imdb.tv.player.listener.PlayerListener
import com.amazon.video.sdk.player.ContentState
import com.amazon.video.sdk.player.PlaybackState
import com.amazon.video.sdk.player.error.PlaybackError
import com.amazon.video.sdk.player.timeline.ContentType
import com.amazon.video.sdk.player.timeline.TimeData
import com.amazon.video.sdk.player.timeline.TimeUnit
import com.amazon.video.sdk.player.timeline.Timeline
import com.facebook.react.bridge.Arguments
import com.google.gson.Gson
import cylavio.impressions
import cylavio.titleImpressions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.slf4j.Logger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Class that performs business logic associated with the IMDb TV Player.
 */
class PlayerViewController(
    val playerView: PlayerViewInterface,
    val metricsLogger: MetricsLogger,
    val parentScope: CoroutineScope,
    val translationManager: TranslationManager,
    val playerManager: PlayerManager,
    val watchtimeStore: WatchtimeStore
) : PlayerListener {

    /**
     * Resolved lazily through the property delegate, so it costs nothing until the first log call.
     */
    val logger: Logger by piiAwareLogger()

    companion object {
        // Used both as the carousel id of the next-up title impression and as the page subtype of
        // its Nexus metric, so the two always match.
        private const val NEXT_UP_CAROUSEL_ID = "NextUp"
    }

    /**
     * Receives the TransitionTo, NextUp and player content-state actions sent from the callbacks
     * below, and is built once with the same view this controller updates.
     */
    var playerStateMachine = PlayerStateMachine(playerView)

    /**
     * Must be set by onTimelineChange before any onTimeDataChange tick arrives, because the tick
     * indexes into it without checking whether it is initialized.
     */
    lateinit var timeline: Timeline

    // Current content state
    lateinit var currentPlaybackContent: PlaybackContent
    /**
     * For VOD this holds the feature-only length in ms from TimelineUtils; for LINEAR it holds the
     * program length. It is the divisor for VOD seek-bar progress and sets the seek bar maximum.
     */
    var totalDuration = 0L
    /**
     * True only while the last reported PlaybackState was Playing; any other state counts as
     * paused.
     */
    var isVideoPlaying = true
    var seekPositionInMs = 0L
    /**
     * Maps each ad timeline index to the [first, last] indices of its ad break. Several indices
     * share the same list, and feature indices have no entry.
     */
    lateinit var adBreaksInfo: Map<Int, List<Int>>

    lateinit var updateStreamHandler: UpdateStreamHandler
    lateinit var nextUpDataFetcher: NextUpDataFetcher
    val gson = Gson()
    lateinit var linearContentDataFetcher: LinearContentDataFetcher

    var playbackTimecodeTranslator: PlaybackTimecodeTranslator = PlaybackTimecodeTranslator()

    /**
     * While it is true, time ticks skip updating the seek bar and the time text, so a drag in
     * progress is not overwritten.
     */
    var isSeekBarBeingTouched = AtomicBoolean(false)
    /**
     * Set once when the end-credits position is reached, so only one next-up fetch and one
     * impression happen per pass. It is cleared on seeking back before the credits and on
     * Unloaded.
     */
    var nextUpShown = AtomicBoolean(false)
    /**
     * Guards the linear program-end fetch so overlapping ticks past the end cannot launch several
     * coroutines.
     */
    var calledHandleLinearContent = AtomicBoolean(false)

    lateinit var inAppReviewHelper: InAppReviewHelper
    /**
     * -1 means no feature position is known yet; emitUpdateStreamEvent sends nothing for VOD until
     * it turns non-negative.
     */
    var currentFeaturePosition: Long = -1L

    /**
     * Has to run before the player callbacks, because emitUpdateStreamEvent and onTimeDataChange
     * read the lateinit handler and fetchers it sets. A fresh InAppReviewHelperImpl is built on
     * each call.
     */
    fun onNewContent(
        currentFeaturePosition: Long,
        updateStreamHandler: UpdateStreamHandler,
        currentPlaybackContent: PlaybackContent,
        nextUpDataFetcher: NextUpDataFetcher,
        linearContentDataFetcher: LinearContentDataFetcher
    ) {
        this.updateStreamHandler = updateStreamHandler
        this.currentPlaybackContent = currentPlaybackContent
        this.nextUpDataFetcher = nextUpDataFetcher
        this.linearContentDataFetcher = linearContentDataFetcher
        this.currentFeaturePosition = currentFeaturePosition
        inAppReviewHelper = InAppReviewHelperImpl()

        // Seeds the handler with the starting position, so its lastFeaturePosition is valid before
        // the first feature tick.
        updateStreamHandler.lastFeaturePosition = this.currentFeaturePosition
    }

    /**
     * Reports a play, pause, start or stop event for the current title. Nothing is sent before
     * onNewContent has stored content, and updateStreamHandler is assumed to be set together with
     * that content.
     */
    fun emitUpdateStreamEvent(updateStreamEventType: UpdateStreamEventType) {
        if (this::currentPlaybackContent.isInitialized) {
            when (currentPlaybackContent.contentType) {
                PlaybackContentType.VOD -> {
                    // Resume positions can only be reported once a real position exists; the
                    // default of -1 is skipped.
                    if (currentFeaturePosition >= 0) {
                        val lastEmittedPosition = currentFeaturePosition
                        updateStreamHandler.updateStream(updateStreamEventType, lastEmittedPosition)
                    }
                }
                // Linear streams have no title-relative position, so the device's wall-clock time
                // in epoch milliseconds is sent instead.
                PlaybackContentType.LINEAR -> updateStreamHandler.updateStream(
                    updateStreamEventType,
                    System.currentTimeMillis()
                )
            }
        }
    }

    /**
     * Every state change shows up both in the view and in the update stream, so buffering or
     * stopping also emits PAUSE.
     */
    override fun onPlaybackStateChange(playbackState: PlaybackState) {
        logger.info("Now PlaybackState is: $playbackState")

        isVideoPlaying = playbackState == PlaybackState.Playing

        if (isVideoPlaying) {
            playerView.onPlaybackResumed()
            emitUpdateStreamEvent(UpdateStreamEventType.PLAY)
        } else {
            playerView.onPlaybackPaused()
            emitUpdateStreamEvent(UpdateStreamEventType.PAUSE)
        }
    }

    /**
     * Runs on each playback tick and branches on the kind of timeline item under the playhead,
     * which is either feature content, an advertisement, or out of range.
     */
    override fun onTimeDataChange(timeData: TimeData) {
        val currentTimelineItemIndex = timeData.currentTimelineItemIndex
        // An index at or past the item count can't be shown. Playback is unloaded, a generic error
        // dialog is shown and STOP is emitted, so the session ends cleanly instead of throwing.
        if (currentTimelineItemIndex >= timeline.items.size) {
            logger.error("Got an invalid timeline index of $currentTimelineItemIndex. Current size is ${timeline.items.size}. Unable to update the UI")
            playerManager.unload()

            playerView.showPlaybackErrorDialog(
                title = translationManager.getString(IMDbTVStrings.GENERIC_PLAYER_TITLE),
                message = translationManager.getString(IMDbTVStrings.GENERIC_PLAYER_MSG),
                ctaMsg = translationManager.getString(IMDbTVStrings.PLAYER_ERROR_BUTTON)
            )
            metricsLogger.recordOECounterMetric("TimelineIndexOutofBoundsError")
            // Explicitly emit the stop update stream event
            emitUpdateStreamEvent(UpdateStreamEventType.STOP)
        } else {
            // The index arrives as a Long and is narrowed only after the bounds check, so the Int
            // fits the item list.
            val timelineItemIndex = currentTimelineItemIndex.toInt()
            val currentTimelineItem = timeline.items[timelineItemIndex]
            if (currentTimelineItem.contentInfo.contentType == ContentType.FEATURE) {
                // Only feature ticks update this value, so ad ticks never move the resume position
                // that the update stream reports.
                currentFeaturePosition = timeData.currentPosition

                // Update transition state
                updateStreamHandler.isAdsPlaying.compareAndSet(true, false)
                updateStreamHandler.lastFeaturePosition = currentFeaturePosition
                // Switching the state machine out of ads on every feature tick keeps the UI mode
                // right after a break ends without a separate end-of-break callback.
                playerStateMachine.performActionOnPlayerState(Action.TransitionTo(ads = false, playbackContentType = currentPlaybackContent.contentType))

                // Linear content has a UTC start time, which needs to be set in translator
                if (currentPlaybackContent.contentType == PlaybackContentType.LINEAR) {
                    // The start time is set before the playhead is computed below, so epoch
                    // positions on this tick are made relative to the current program's start.
                    playbackTimecodeTranslator.mStartTimeUTCInMs = currentPlaybackContent.linearStartTime ?: 0L
                }

                // Update the playhead position in the translator; epoch based positions are made relative to the start time
                val featurePosition = currentFeaturePosition
                val currentTimeUnit = timeData.unit
                synchronized(playbackTimecodeTranslator) {
                    playbackTimecodeTranslator.mCurrentPlayheadPositionInMs =
                        if (currentTimeUnit == TimeUnit.EPOCH_MILLIS) {
                            // For example, with a start of 1,000,000 and an epoch position of
                            // 1,060,000, the playhead becomes 60,000 ms into the program.
                            featurePosition - playbackTimecodeTranslator.mStartTimeUTCInMs
                        } else {
                            featurePosition
                        }
                }

                // Update views
                if (!isSeekBarBeingTouched.get()) {
                    // The playhead is read back under the same lock it was written with, so a
                    // concurrent writer cannot hand it half-updated.
                    val currentTimecode = synchronized(playbackTimecodeTranslator) {
                        playbackTimecodeTranslator.mCurrentPlayheadPositionInMs
                    }
                    val progressFactor = when (currentPlaybackContent.contentType) {
                        PlaybackContentType.LINEAR -> {
                            // Progress is the timecode divided by the program length, and a
                            // program whose end is not after its start shows as full (100.0). A
                            // missing linear time counts as a zero-length program.
                            val linearDuration = linearDurationMillis(currentPlaybackContent)
                            // For example, a 3,600,000 ms program at timecode 900,000 gives 0.25.
                            when (linearDuration <= 0) {
                                true -> 100.0
                                false -> currentTimecode.toDouble() / linearDuration
                            }
                        }
                        // The ratio of the playhead to the feature-only length; for example,
                        // 1,800,000 of 3,600,000 gives 0.5.
                        PlaybackContentType.VOD -> currentTimecode.toDouble() / totalDuration
                    }
                    playerView.updateCurrentSeekBarProgress(progressFactor)
                    // The text shows the translated timecode, so linear programs count from their
                    // own start and not from the epoch.
                    playerView.updateVideoTimeView(TimelineUtils.convertTimeInMsToString(currentTimecode))
                }

                // Handle Linear/VOD timecode updates
                when (currentPlaybackContent.contentType) {
                    PlaybackContentType.LINEAR -> {
                        // Once the current program has ended, fetch the next program of the channel
                        val endTime = currentPlaybackContent.linearEndTime
                        val currentContentPosition = timeData.currentPosition
                        // linearEndTime is an epoch value and is compared with the raw tick
                        // position, not the translated timecode.
                        if (endTime != null && currentContentPosition >= endTime) {
                            // Only one program-end fetch runs at a time. The flag is cleared once
                            // the content has been replaced, after a fallback too, so a later tick
                            // past the new end starts the next fetch.
                            if (calledHandleLinearContent.compareAndSet(false, true)) {
                                // The channel lookup is network-bound, so it runs off the callback
                                // thread; the rest of the tick goes on without waiting for it.
                                parentScope.launch(Dispatchers.IO) {
                                    val channelData = linearContentDataFetcher.getLinearContent(currentPlaybackContent.contentId)
                                    val currentProgram = channelData?.currentProgram
                                    // These defaults are the fallback used when the channel or its
                                    // current program is missing. Start and end both become the
                                    // tick position, giving a zero duration, the old content id
                                    // and the metric LinearContentFallback.
                                    var newContentDuration = 0L
                                    var startDataTimeStamp = timeData.currentPosition
                                    var endDataTimeStamp = timeData.currentPosition
                                    var programName = channelData?.name
                                    var newContentId = currentPlaybackContent.contentId.id
                                    var operationalMetric = "LinearContentFallback"
                                    if (channelData != null && currentProgram != null) {
                                        newContentId = channelData.contentId
                                        val scheduleTime = currentProgram.scheduleTime
                                        endDataTimeStamp = scheduleTime.endDateTimestampUTC
                                        startDataTimeStamp = scheduleTime.startDateTimestampUTC
                                        // For example, a schedule from 1,000,000 to 4,600,000
                                        // gives a 3,600,000 ms program, shown as the new total
                                        // length.
                                        newContentDuration = endDataTimeStamp - startDataTimeStamp
                                        programName = currentProgram.name
                                        operationalMetric = "LinearContentUpdate"
                                    }
                                    playerView.updateLinearTitle(programName)
                                    playerView.updateVideoTotalDurationView(
                                        TimelineUtils.convertTimeInMsToString(
                                            newContentDuration
                                        )
                                    )
                                    // Synchronize with the translator's updates
                                    synchronized(playbackTimecodeTranslator) {}
                                    // The replacement carries the new schedule times, so the next
                                    // tick resets the translator's start time and tests against
                                    // the new end.
                                    currentPlaybackContent =
                                        PlaybackContent(
                                            ImmutableTitleIdImpl(newContentId),
                                            PlaybackContentType.LINEAR,
                                            null,
                                            startDataTimeStamp,
                                            endDataTimeStamp
                                        )
                                    // Allow the end of the new program to be handled again
                                    calledHandleLinearContent.set(false)
                                    // The metric is LinearContentUpdate when a program was found
                                    // and LinearContentFallback otherwise, so the two outcomes can
                                    // be counted apart.
                                    metricsLogger.recordOECounterMetric(
                                        metricName = operationalMetric
                                    )
                                }
                            }
                        }
                    }
                    PlaybackContentType.VOD -> {
                        // Titles without an end-credits time never show next-up during playback;
                        // only onTimelineEnded handles them.
                        currentPlaybackContent.endCreditsTime?.let { endCreditTimeInLong ->
                            if (timeData.currentPosition >= endCreditTimeInLong) {
                                // Perform nextup action
                                if (nextUpShown.compareAndSet(false, true)) {
                                    // When the fetch returns null, the flag stays set, so no new
                                    // fetch happens until playback seeks back before the credits
                                    // or the content unloads.
                                    parentScope.launch(Dispatchers.IO) {
                                        // Start fetching the next up info
                                        nextUpDataFetcher.getNextUpContent(currentPlaybackContent.contentId)
                                            ?.let { startProps ->
                                                playerView.setNextUpView(startProps)
                                                // The view is filled before the state machine is
                                                // told to show next-up, so the shown overlay already
                                                // has its content.
                                                playerStateMachine.performActionOnPlayerState(Action.NextUp(ads = false, playbackContentType = PlaybackContentType.VOD, show = true))
                                                // Create and Send Impression event for Nextup
                                                val itemProducerId: String? = startProps.startPlaybackProps.itemProducerID
                                                val contentId: String =  startProps.startPlaybackProps.contentId
                                                // The next-up title is logged as the only item, at
                                                // index 0 of a carousel named NEXT_UP_CAROUSEL_ID,
                                                // with its producer id passed through as given.
                                                val titleImpression: titleImpressions = titleImpressions.newBuilder()
                                                    .setTitleId(contentId)
                                                    .setCarouselId(NEXT_UP_CAROUSEL_ID)
                                                    .setCarouselIndex(0)
                                                    .setTitleIndex(0)
                                                    .setItemProducerID(itemProducerId)
                                                    .build()
                                                val impression: impressions = impressions.newBuilder()
                                                    .setTitleImpressions(listOf(titleImpression))
                                                    .build()
                                                // The action is named after the title now playing,
                                                // not the suggested one, so the impression is tied
                                                // to the content that caused it.
                                                val action: cylavio.Action = cylavio.Action.newBuilder()
                                                    .setName(currentPlaybackContent.contentId.id)
                                                    .setType("impression")
                                                    .build()
                                                val impressionNexusMetricsData = NexusMetricData(
                                                    pageType = "Player",
                                                    pageSubType = NEXT_UP_CAROUSEL_ID,
                                                    from = "empty",
                                                    impressions = impression,
                                                    Action = action
                                                )
                                                // The whole Nexus record is serialized with Gson
                                                // into a single JSON string before it goes to the
                                                // engagement logger.
                                                metricsLogger.recordEngagmentMetric(gson.toJson(impressionNexusMetricsData))

                                            }
                                    }
                                }
                            } else {
                                // Playback position moved back before the end credits
                                if (nextUpShown.get() && timeData.currentPosition < endCreditTimeInLong) {
                                    // Clearing the flag here lets crossing the credits again fetch
                                    // and show next-up anew.
                                    nextUpShown.set(false)
                                    playerView.resetNextUpView()
                                    playerStateMachine.performActionOnPlayerState(Action.NextUp(ads = false, playbackContentType = PlaybackContentType.VOD, show = false))
                                }
                            }
                        }
                    }
                }
            } else {
                // Items that are neither feature nor advertisement fall through with no update.
                if (timeline.items[timelineItemIndex].contentInfo.contentType == ContentType.ADVERTISEMENT) {
                    // compareAndSet flips the handler's flag only on the first ad tick of a break,
                    // so repeated ad ticks leave it alone.
                    updateStreamHandler.isAdsPlaying.compareAndSet(false, true)
                    playerStateMachine.performActionOnPlayerState(Action.TransitionTo(ads = true, playbackContentType = currentPlaybackContent.contentType))

                    playerView.updateCurrentTimelineIndex(currentTimelineItemIndex)

                    // First update the adBreaks display
                    adBreaksInfo[timelineItemIndex]?.let {
                        // For example, in a break mapped to [3, 5], index 4 shows ad 2 of 3.
                        val currentAdBreak = 1 + timelineItemIndex - it[0]
                        val totalAdBreaks = 1 + it[1] - it[0]
                        playerView.setAdBreaksInfoTextView(currentAdBreak, totalAdBreaks)

                        // Similarly, update the ads timer
                        var totalAdsTimeMillis = 0L
                        // The timer covers the whole break, not only the current ad, so it counts
                        // down across every ad in it.
                        for (i in it[0]..it[1]) {
                            totalAdsTimeMillis += TimelineUtils.getTimelineItemDurationMillis(timeline, i)
                        }

                        // Add the durations of the earlier ads of this break, if any
                        val startTimeForCurrentAdInCurrentBreak =
                            if (timelineItemIndex == it[0]) {
                                0L
                            } else {
                                (it[0]..timelineItemIndex - 1)
                                    .map { index -> TimelineUtils.getTimelineItemDurationMillis(timeline, index) }
                                    .sum()
                            }
                        // For example, with ads of 15,000, 30,000 and 20,000 ms in break [3, 5], a
                        // position of 10,000 ms at index 4 becomes 25,000 of 65,000.
                        val currentPositionAdjusted = timeData.currentPosition + startTimeForCurrentAdInCurrentBreak

                        // The timer stays hidden for a break whose durations sum to zero, which
                        // avoids a zero total in the view.
                        if (totalAdsTimeMillis > 0) {
                            playerView.toggleAdsInfoVisibility(true)
                            playerView.updateAdsProgressTimer(currentPositionAdjusted, totalAdsTimeMillis)
                        }
                    }
                }
            }
        }
    }

    /**
     * START is emitted before the new timeline is stored; with no content set yet it is silently
     * dropped.
     */
    override fun onTimelineChange(timeline: Timeline) {
        emitUpdateStreamEvent(UpdateStreamEventType.START)
        this.timeline = timeline
        // A run of ad items is recorded only when a non-ad item closes it. For example, [ad, ad,
        // feature, ad, feature] maps 0 and 1 to [0, 1] and 3 to [3, 3], while ads at the very end
        // of a timeline get no entry.
        var adBreaks = mutableMapOf<Int, List<Int>>()
        var inAdBreak = false
        var adBreakStart = 0
        timeline.items.forEachIndexed { index, timelineItem ->
            val contentInfo = timelineItem.contentInfo
            if (contentInfo.contentType == ContentType.ADVERTISEMENT) {
                if (!inAdBreak) {
                    adBreakStart = index
                    inAdBreak = true
                }
            } else {
                if (inAdBreak) {
                    // We are no longer in an AdBreak.
                    inAdBreak = false

                    // The break ends at the item before the current one, since the current item is
                    // the first non-ad after the run.
                    val breakInfo = listOf(adBreakStart, index - 1)
                    for (i in breakInfo[0]..breakInfo[1]) {
                        adBreaks[i] = breakInfo
                    }
                }
            }
        }
        // Replaced as a whole, so a tick never sees breaks from the old and new timelines mixed.
        adBreaksInfo = adBreaks

        // Since we have a new timeline, we need to check the content type and update the duration respectively
        when (currentPlaybackContent.contentType) {
            PlaybackContentType.VOD -> {
                // Duration of the feature content
                totalDuration = TimelineUtils.getFeatureDurationMillis(timeline)
                // check for the number of ad breaks in the timeline
                var adsCount = 0
                // Counts ad breaks as runs of ads starting at time 0 that are followed by another
                // item. For example, [ad0, ad0, feature, ad0, feature] gives two, and a trailing
                // run is not counted.
                var zeroStartCount = 0
                timeline.items.forEach {
                    if (it.startTime == 0L && it.contentInfo.contentType == ContentType.ADVERTISEMENT) {
                        zeroStartCount += 1
                    } else if (zeroStartCount > 0) {
                        adsCount += 1
                        zeroStartCount = 0
                    }
                }
                if (adsCount == 0) {
                    // Only an operational counter is recorded; playback goes on without ads.
                    metricsLogger.recordOECounterMetric(metricName = "NoAdsInTimelineError")
                }
            }
            PlaybackContentType.LINEAR -> {
                // A linear program's length comes from its schedule times and not from the
                // timeline, and it is 0 when either time is missing.
                totalDuration = linearDurationMillis(currentPlaybackContent)
            }
        }

        playerView.updateVideoTotalDurationView(TimelineUtils.convertTimeInMsToString(totalDuration))

        // Configure the seek bar to reflect our timeline
        val correctedSeekBarMax = (totalDuration / 500).toInt()
        playerView.setSeekBarMax(correctedSeekBarMax)

        // Synchronize with the translator's updates
        synchronized(playbackTimecodeTranslator) {}

        // The seek bar gets the whole timeline after its maximum is set, including ad items, so it
        // can place them against the new scale.
        playerView.updateSeekBarTimeline(timeline)
    }

    /**
     * The title and message are Android string resources carried by the error itself, read through
     * the application instance, while the button text comes from the translation manager.
     */
    override fun onPlaybackError(playbackError: PlaybackError) {
        logger.error("Player error: $playbackError")
        // The error code goes into the metric name, so each code is counted separately.
        metricsLogger.recordOECounterMetric("PlayerError_${playbackError.errorCode}")
        playerView.showPlaybackErrorDialog(
            title = MainApplication.instance.getString(playbackError.errorDescription),
            message = MainApplication.instance.getString(playbackError.errorMessage),
            ctaMsg = translationManager.getString(IMDbTVStrings.PLAYER_ERROR_BUTTON)
        )
        // Explicitly emit the stop update stream event
        emitUpdateStreamEvent(UpdateStreamEventType.STOP)
    }

    /**
     * Handled the same way as a playback error, but counted under a ContentError_ name so content
     * faults can be told apart from player faults.
     */
    override fun onContentError(playbackError: PlaybackError) {
        logger.error("Content error: $playbackError")
        metricsLogger.recordOECounterMetric("ContentError_${playbackError.errorCode}")
        playerView.showPlaybackErrorDialog(
            title = MainApplication.instance.getString(playbackError.errorDescription),
            message = MainApplication.instance.getString(playbackError.errorMessage),
            ctaMsg = translationManager.getString(IMDbTVStrings.PLAYER_ERROR_BUTTON)
        )
        // Explicitly emit the stop update stream event
        emitUpdateStreamEvent(UpdateStreamEventType.STOP)
    }

    /**
     * STOP is sent first, so the update stream closes even if fetching the next title fails or
     * takes a long time.
     */
    override fun onTimelineEnded() {
        emitUpdateStreamEvent(UpdateStreamEventType.STOP)

        // auto-start the next-up episode, if available. Finish playback otherwise.
        parentScope.launch (Dispatchers.IO) {
            val startProps =
                nextUpDataFetcher.getNextUpContent(currentPlaybackContent.contentId)
            if (startProps != null) {
                // Autoplay is tagged AUTO_START_CONTENT, which separates it from a title the
                // viewer picked.
                startNewContent(playerView, startProps.startPlaybackProps, NexusActionType.AUTO_START_CONTENT)
            } else {
                metricsLogger.recordOECounterMetric("NextUpNoContentAvailable")
                // With no next title, the player closes and a metric records that nothing was
                // available.
                playerView.finishPlayback()
            }
        }
    }

    /**
     * Passes the player's content lifecycle to the state machine; only Unloaded and Error also
     * change local state or record data.
     */
    override fun onContentStateChange(contentState: ContentState) {
        logger.info("ContentState is changed to: $contentState")
        when (contentState) {
            ContentState.Unloaded -> {
                playerStateMachine.performActionOnPlayerState(Action.PlayerUnloaded)
                // Resetting the flag lets next-up show again for the next title loaded into this
                // controller.
                nextUpShown.set(false)

                // The React Native side learns about every unload, including those started by the
                // error paths above.
                emitPlaybackEndedEventToRN()
            }
            ContentState.Waiting -> {
                playerStateMachine.performActionOnPlayerState(Action.PlayerWaiting)
            }
            ContentState.Ready -> {
                playerStateMachine.performActionOnPlayerState(Action.PlayerReady)
            }
            ContentState.Error -> {
                // Player error happened
                if (this::currentPlaybackContent.isInitialized) {
                    val playbackContent = currentPlaybackContent
                    // The device type id becomes part of the operational event, so errors can be
                    // broken down by device type as well as by content.
                    val deviceTypeId = metricsLogger.deviceTypeId
                    val metricEvent = MetricEvent.getOperationalMetricEvent(dtid = deviceTypeId)
                    metricEvent.addCounter(
                        "PlayerError",
                        1.0
                    )
                    // The content id and type are attached as extra data on the counter; no error
                    // detail is available in this callback.
                    metricEvent.data.put("ContentId", playbackContent.contentId.id)
                    metricEvent.data.put("ContentType", playbackContent.contentType.name)
                    metricsLogger.recordMetric(metricEvent)
                }
            }
        }
    }

    /** Whether some content has been started, so its watch time can be reported. */
    fun hasContent() = this::currentPlaybackContent.isInitialized

    /**
     * Sends a PlaybackEndedEvent carrying the content id and the content type name to React
     * Native, and does nothing if no title was ever set.
     */
    fun emitPlaybackEndedEventToRN() {
        if (this::currentPlaybackContent.isInitialized) {
            val event = Arguments.createMap()
            event.putString("contentId", currentPlaybackContent.contentId.id)
            event.putString("contentType", currentPlaybackContent.contentType.name)
            EventEmitter.sendEvent("PlaybackEndedEvent", event)
        }
    }

    /** The linear program's length, or 0 when its start or end time is missing. */
    private fun linearDurationMillis(content: PlaybackContent): Long {
        val linearEnd = content.linearEndTime
        val linearStart = content.linearStartTime
        // For example, a start of 1,000 and an end of 4,000 give 3,000 ms.
        return if (linearEnd != null && linearStart != null) linearEnd - linearStart else 0L
    }
}
