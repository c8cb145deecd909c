/*
 * PlayerPresenterImpl drives playback for the player screen by forwarding commands to
 * PlayerManager. It catches PlayerUnavailableException, so a missing player becomes a log line, an
 * empty or null value, and often a counter metric rather than a crash. Starting or loading content
 * first fetches a playback token in a coroutine. It then hands the content, an UpdateStreamHandler
 * and the next-up and linear fetchers to one PlayerViewController, which is also the registered
 * player listener and holds position, duration and seek-bar state. Seek-bar callbacks must come as
 * start tracking, progress changes, then stop tracking, because stop seeks to the position that
 * the progress callbacks stored.
 */
package com.amazon.imdb.tv.mobile.app.player.presentation

import android.view.ViewGroup
import com.amazon.avod.content.urlvending.EPrivacyConsentData
import com.amazon.imdb.tv.PlaybackContent
import com.amazon.imdb.tv.PlaybackContentType
import com.amazon.imdb.tv.TitleId
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.metrics.impl.ARTNativeMetricsManager
import com.amazon.imdb.tv.mobile.app.appcontext.GetApplicationContextDataFetcher
import com.amazon.imdb.tv.mobile.app.appcontext.PlaybackTokenStore
import com.amazon.imdb.tv.mobile.app.metrics.MetricEvent
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.player.nextup.NextUpDataFetcher
import com.amazon.imdb.tv.mobile.app.player.sdk.PlayerSdkInitializationWrapper
import com.amazon.imdb.tv.mobile.app.player.stateMachine.Action
import com.amazon.imdb.tv.mobile.app.player.ui.PlayerViewInterface
import com.amazon.imdb.tv.mobile.app.player.updateLinearContent.LinearContentDataFetcher
import com.amazon.imdb.tv.mobile.app.player.util.TimelineUtils
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.EventEmitter
import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings
import com.amazon.imdb.tv.mobile.app.translation.TranslationManager
import com.amazon.imdb.tv.mobile.app.watchtime.WatchtimeStore
import com.amazon.imdb.tv.network.NetworkManager
import com.amazon.imdb.tv.network.api.okhttp.UpdateStreamEventType
import com.amazon.imdb.tv.player.PlayerManager
import com.amazon.imdb.tv.player.exceptions.PlayerSDKNotReadyException
import com.amazon.imdb.tv.player.exceptions.PlayerUnavailableException
import com.amazon.imdb.tv.player.model.AudioStreamOption
import com.amazon.imdb.tv.player.model.SubtitleOption
import com.amazon.imdb.tv.weblab.WeblabManager
import com.amazon.video.sdk.player.ContentState
import com.amazon.video.sdk.player.PlayerConfig
import com.amazon.video.sdk.player.VideoType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * identityManager, weblabManager and artNativeMetricsManager are used here only to build the token
 * fetcher below.
 */
class PlayerPresenterImpl(
    private val playerView: PlayerViewInterface,
    private val playerManager: PlayerManager,
    private val networkManager: NetworkManager,
    identityManager: IdentityManager,
    private val metricsLogger: MetricsLogger,
    playerSdkInitializationWrapper: PlayerSdkInitializationWrapper,
    weblabManager: WeblabManager,
    private val parentScope: CoroutineScope,
    artNativeMetricsManager: ARTNativeMetricsManager,
    private val translationManager: TranslationManager,
    private val watchtimeStore: WatchtimeStore
) : PlayerPresenter {
    private val logger by piiAwareLogger()

    /**
     * The single controller that holds playback state; subscribePlayerListeners registers this
     * same object with PlayerManager, and destroyPlayer unregisters it.
     */
    private var playerViewController = PlayerViewController(
        playerView,
        metricsLogger,
        parentScope,
        translationManager,
        playerManager,
        watchtimeStore
    )

    /**
     * Set at the start of every startOrLoadPlayback call; reloadPlayer checks isInitialized first,
     * and any other read before the first start throws UninitializedPropertyAccessException.
     */
    lateinit var currentPlaybackContent: PlaybackContent

    /**
     * Taken from the controller rather than PlayerManager; reloadPlayer uses it to restart where
     * the viewer was.
     */
    override val featurePosition: Long
        get() = playerViewController.currentFeaturePosition

    override val isPlaying: Boolean
        get() = playerViewController.isVideoPlaying

    /**
     * An unavailable player yields an empty list, so callers cannot tell "no streams" from "no
     * player".
     */
    override val audioStreams: List<AudioStreamOption>
        get() {
            return try {
                playerManager.getAudioStreams()
            } catch (exception: PlayerUnavailableException) {
                logger.error(exception.message)
                emptyList()
            }
        }

    override val subtitles: List<SubtitleOption>
        get() {
            return try {
                playerManager.getSubtitles()
            } catch (exception: PlayerUnavailableException) {
                logger.error(exception.message)
                emptyList()
            }
        }

    /**
     * Null here means either no active stream or an unavailable player; the getter does not tell
     * them apart.
     */
    override val selectedAudioStream: String?
        get() {
            return try {
                playerManager.getActiveAudioStreamId()
            } catch (exception: PlayerUnavailableException) {
                logger.error(exception.message)
                null
            }
        }

    override val selectedSubtitle: String?
        get() {
            return try {
                playerManager.getActiveSubtitleId()
            } catch (exception: PlayerUnavailableException) {
                logger.error(exception.message)
                null
            }
        }

    /**
     * Only startOrLoadPlayback uses this fetcher, to get a valid token before each start or load.
     */
    private var getApplicationContextDataFetcher = GetApplicationContextDataFetcher(
        networkManager,
        identityManager,
        weblabManager,
        metricsLogger,
        artNativeMetricsManager
    )

    /**
     * Unlike most methods here, this one does not catch the exception, so the caller must handle
     * PlayerSDKNotReadyException.
     */
    @Throws(PlayerSDKNotReadyException::class)
    override fun initializePlayer(playerConfig: PlayerConfig) {
        playerManager.initializePlayer(playerConfig)
    }

    /**
     * Restarts the current content with start rather than load, at featurePosition, with no
     * latency metric; it does nothing if no content has been started yet.
     */
    override fun reloadPlayer(playerView: ViewGroup, ePrivacyConsentData: EPrivacyConsentData) {
        logger.info("Reloading the player")
        if (::currentPlaybackContent.isInitialized) {
            startOrLoadPlayback(
                playerView,
                currentPlaybackContent,
                featurePosition,
                false,
                ePrivacyConsentData,
                null
            )
        }
    }

    override fun startOrLoadPlayback(playerView: ViewGroup, playbackContent: PlaybackContent, position: Long, load: Boolean, ePrivacyConsentData: EPrivacyConsentData, startPlaybackTimeForMetrics: Long?) {
        // Assigned before the coroutine launches, so a later reload sees this content even if the
        // token fetch fails.
        currentPlaybackContent = playbackContent
        logger.info(
            "Calling player.start: {} of type: {} at position: {}. End Credit time of content: {}",
            playbackContent,
            playbackContent.contentType,
            position,
            playbackContent.endCreditsTime
        )
        // Exhaustive over PlaybackContentType, so a new enum value will not compile until it is
        // mapped here.
        val videoType = when (currentPlaybackContent.contentType) {
            PlaybackContentType.VOD -> VideoType.VOD
            PlaybackContentType.LINEAR -> VideoType.Live
        }
        // The token fetch and the player calls run in a coroutine in parentScope, so this method
        // returns before playback starts.
        parentScope.launch {
            val playbackToken = getApplicationContextDataFetcher.getValidPlaybackToken()
            if (playbackToken != null) {
                // The latency runs from the caller's timestamp up to the moment the token is
                // available, before start or load; for example, a stamp of 1,000 ms and a token at
                // 1,450 ms gives a 450 ms timer. It is skipped when the timestamp is null.
                startPlaybackTimeForMetrics?.let {
                    val currentTime = System.currentTimeMillis()
                    val duration = currentTime - startPlaybackTimeForMetrics
                    val startPlaybackLatencyMetric = MetricEvent.getOperationalMetricEvent(metricsLogger.deviceTypeId)
                    startPlaybackLatencyMetric.addTimer("StartPlaybackLatency", duration.toDouble())
                    metricsLogger.recordMetric(startPlaybackLatencyMetric)
                }
                try {
                    // The same arguments go to both calls; only the flag picks load over start.
                    if (load) {
                        playerManager.load(
                            playerView,
                            currentPlaybackContent.contentId,
                            position,
                            videoType,
                            playbackToken.token,
                            ePrivacyConsentData
                        )
                    } else {
                        playerManager.start(
                            playerView,
                            currentPlaybackContent.contentId,
                            position,
                            videoType,
                            playbackToken.token,
                            ePrivacyConsentData
                        )
                    }
                    // Each start or load builds a fresh handler and fresh fetchers bound to the
                    // current content.
                    val updateStreamHandler = UpdateStreamHandler(
                        networkManager,
                        playerManager,
                        currentPlaybackContent,
                        metricsLogger
                    )
                    // The controller learns of new content only after start or load returns; if
                    // either throws PlayerUnavailableException, onNewContent is skipped and the
                    // controller keeps its previous content.
                    playerViewController.onNewContent(
                        position,
                        updateStreamHandler,
                        currentPlaybackContent,
                        NextUpDataFetcher(
                            networkManager,
                            metricsLogger
                        ),
                        LinearContentDataFetcher(
                            networkManager,
                            metricsLogger
                        )
                    )
                } catch (exception: PlayerUnavailableException) {
                    logger.error(exception.message)
                }
            } else {
                // With no token, nothing reaches the player; the viewer sees a translated error
                // dialog instead.
                logger.info("PlaybackToken is null, can't start playback")
                metricsLogger.recordOECounterMetric("NoPlaybackTokenForPlayback")
                // Qualified to reach the class's PlayerViewInterface, because the method parameter
                // named playerView is a ViewGroup.
                this@PlayerPresenterImpl.playerView.showPlaybackErrorDialog(
                    translationManager.getString(IMDbTVStrings.PLAYBACK_TOKEN_UNAVAILABLE_TITLE),
                    translationManager.getString(IMDbTVStrings.PLAYBACK_TOKEN_UNAVAILABLE_MSG),
                    translationManager.getString(IMDbTVStrings.PLAYBACK_TOKEN_UNAVAILABLE_BUTTON)
                )
            }
        }
    }

    /**
     * The steps run in order: a STOP stream event only if content is Ready, then unsubscribe,
     * destroy, the playback-ended event and the review offer. If the content-state read or destroy
     * throws, the outer catch skips every step after it.
     */
    override fun destroyPlayer() {
        try {

            val currentContentState = playerManager.getCurrentContentState()

            if (currentContentState == ContentState.Ready) {
                emitUpdateStreamEvent(UpdateStreamEventType.STOP)
            }

            try {
                // This has its own catch, so a failed unsubscribe still lets destroy and the later
                // events run.
                playerManager.unsubscribePlayerListener(playerViewController)
            } catch (e: PlayerUnavailableException) {
                logger.error(e.message)
            }
            playerManager.destroy()
            playerViewController.emitPlaybackEndedEventToRN()
            // Offer an in-app review based on the total watch time once content has been played
            if (playerViewController.hasContent()) {
                // Reached only when the controller holds content, so a player closed before
                // anything played offers no review.
                val totalWatchTimeInMinutes = playerViewController.watchtimeStore.getTotalWatchTimeInMinutes()
                playerViewController.inAppReviewHelper.emitInAppReviewEvent(EventEmitter.Companion, totalWatchTimeInMinutes)
            }
        } catch (e: PlayerUnavailableException) {
            logger.error("Player is unavailable. Cannot destroy the player")
        }
    }

    override fun subscribePlayerListeners() {
        try {
            playerManager.subscribePlayerListener(playerViewController)
        } catch (exception: PlayerUnavailableException) {
            logger.error(exception.message)
        }
    }

    override fun resumePlayback() {
        try {
            playerManager.play()
        } catch (exception: PlayerUnavailableException) {
            logger.error(exception.message)
            metricsLogger.recordOECounterMetric("ResumePlaybackFailed")
        }
    }

    override fun pausePlayback() {
        try {
            playerManager.pause()
        } catch (exception: PlayerUnavailableException) {
            logger.error(exception.message)
            metricsLogger.recordOECounterMetric("PausePlaybackFailed")
        }
    }

    override fun seek(position: Long) {
        try {
            playerManager.seek(position)
        } catch (exception: PlayerUnavailableException) {
            logger.error(exception.message)
            metricsLogger.recordOECounterMetric("SeekFailed")
        }
    }

    override fun onSeekBarProgressChanged(progress: Double) {
        // Progress is a fraction of totalDuration; for example, 0.25 of 3,600,000 ms gives 900,000
        // ms. Only the stored position and the time label change here, and the seek waits for
        // onStopTrackingTouchSeekBar.
        val seekPositionInMs = (playerViewController.totalDuration * progress).toLong()
        playerViewController.seekPositionInMs = seekPositionInMs
        playerViewController.playerView.updateSeekTimeTextView(TimelineUtils.convertTimeInMsToString(seekPositionInMs))
    }

    override fun onStartTrackingTouchSeekBar() {
        // compareAndSet flips the flag only from false, so a repeated start-tracking callback
        // changes nothing; a PAUSE stream event is emitted on every call.
        playerViewController.isSeekBarBeingTouched.compareAndSet(false, true)
        playerViewController.emitUpdateStreamEvent(UpdateStreamEventType.PAUSE)
    }

    override fun onStopTrackingTouchSeekBar() {
        playerViewController.isSeekBarBeingTouched.compareAndSet(true, false)
        // START is sent only when the video is playing, so a seek made while paused does not
        // report the stream as running.
        if (playerViewController.isVideoPlaying) {
            playerViewController.emitUpdateStreamEvent(UpdateStreamEventType.START)
        }
        // Seeks through the method above, so a failure is logged and counted as SeekFailed.
        seek(playerViewController.seekPositionInMs)
    }

    override fun performActionOnPlayerState(action: Action) =
        playerViewController.playerStateMachine.performActionOnPlayerState(action)

    /**
     * The target is the current position minus offset; for example, 60,000 − 10,000 gives 50,000
     * ms. No bound is applied here, so the range is left to PlayerManager.seek.
     */
    override fun rewind(offset: Long) {
        try {
            val currentPosition = playerManager.getCurrentPosition()
            playerManager.seek(currentPosition - offset)
        } catch (exception: PlayerUnavailableException) {
            logger.error(exception.message)
            metricsLogger.recordOECounterMetric("RewindFailed")
        }
    }

    /**
     * The target is the current position plus offset; for example, 60,000 + 10,000 gives 70,000
     * ms, with no upper bound applied here.
     */
    override fun fastForward(offset: Long) {
        try {
            val currentPosition = playerManager.getCurrentPosition()
            playerManager.seek(currentPosition + offset)
        } catch (exception: PlayerUnavailableException) {
            logger.error(exception.message)
            metricsLogger.recordOECounterMetric("FastForwardFailed")
        }
    }

    override fun setAudioStream(audioStreamOption: AudioStreamOption) {
        try {
            playerManager.setAudioStream(audioStreamOption)
        } catch (exception: PlayerUnavailableException) {
            logger.error(exception.message)
        }
    }

    override fun setSubtitle(subtitleOption: SubtitleOption) {
        try {
            playerManager.setSubtitle(subtitleOption)
        } catch (exception: PlayerUnavailableException) {
            logger.error(exception.message)
        }
    }

    /**
     * Reads the token from PlaybackTokenStore directly, not through the fetcher used by
     * startOrLoadPlayback. It always caches the title as VOD, and it catches
     * PlayerSDKNotReadyException rather than PlayerUnavailableException.
     */
    override fun cacheNextUpContent(titleId: TitleId, position: Long) {
        val playbackToken = PlaybackTokenStore.getPlaybackToken(metricsLogger)
        if (playbackToken != null) {
            try {
                playerManager.cacheContent(titleId, position, VideoType.VOD, playbackToken.token)
            } catch (exception: PlayerSDKNotReadyException) {
                logger.error(exception.message.toString())
                // The metric name ends with the exception's simple class name, which gives
                // "PlayerCachingFailed_NextUp_PlayerSDKNotReadyException".
                metricsLogger.recordOECounterMetric(
                    "PlayerCachingFailed_NextUp_${PlayerSDKNotReadyException::class.java.simpleName}"
                )
            }
        } else {
            // With no token, nothing is cached; only a log line and a counter metric record it.
            logger.error("Playback Token is null")
            metricsLogger.recordOECounterMetric(
                "PlayerCachingFailed_NextUp_NoPlaybackToken"
            )
        }
    }

    /**
     * Unlike destroyPlayer, this sends no stream event and leaves the listener subscribed.
     */
    override fun unloadPlayer() {
        try {
            logger.info("Unloading the player")
            playerManager.unload()
        } catch (e: PlayerUnavailableException) {
            logger.error("Player is unavailable. Cannot unload the player")
            metricsLogger.recordOECounterMetric("UnloadPlayerFailed")
        }
    }

    override fun onPlaybackSurfaceClicked() {
        // A tap is not acted on here; it goes to the state machine as a TapPlaybackScreen action.
        performActionOnPlayerState(Action.TapPlaybackScreen)
    }

    override fun onNextUpHidden() {
        // Hiding the next-up panel is sent as a NextUp action with ads set to false, VOD content
        // and a final false flag.
        performActionOnPlayerState(Action.NextUp(ads = false, PlaybackContentType.VOD, false))
    }

    /**
     * Delegates to the controller, so stream events share its content and UpdateStreamHandler.
     */
    override fun emitUpdateStreamEvent(updateStreamEventType: UpdateStreamEventType) =
        playerViewController.emitUpdateStreamEvent(updateStreamEventType)
}
