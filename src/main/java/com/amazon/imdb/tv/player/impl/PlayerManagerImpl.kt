/*
 * Wraps a video player SDK behind the PlayerManager interface and tracks the SDK handle, the
 * active player and the listener adapters. The calls must come in order. First,
 * initializePlayerSDK hands an initializer task to a single-thread executor and stores the
 * resulting PlayerSdk when its callback succeeds. Then initializePlayer obtains a Player from that
 * SDK, and subscribePlayerListener, start or load and the playback controls act on it. Caching and
 * player creation throw PlayerSDKNotReadyException while playerSdk is null. Every other operation
 * reads or drives player and throws PlayerUnavailableException while it is null, which holds again
 * after destroy.
 */
package com.amazon.imdb.tv.player.impl

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.content.Context
import android.view.ViewGroup
import com.amazon.avod.content.urlvending.EPrivacyConsentData
import com.amazon.avod.media.TimeSpan
import com.amazon.imdb.tv.TitleId
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.player.PlayerManager
import com.amazon.imdb.tv.player.api.AmazonAndroidVideoPlayerSDK
import com.amazon.imdb.tv.player.api.PlayerSdkInitializer
import com.amazon.imdb.tv.player.callback.PlayerSdkInitializationListener
import com.amazon.imdb.tv.player.exceptions.PlayerSDKNotReadyException
import com.amazon.imdb.tv.player.exceptions.PlayerUnavailableException
import com.amazon.imdb.tv.player.listener.PlayerListener
import com.amazon.imdb.tv.player.listener.rothko.RothkoPlayerEventListeners
import com.amazon.imdb.tv.player.model.AudioStreamOption
import com.amazon.imdb.tv.player.model.SubtitleOption
import com.amazon.video.sdk.AdConfigProvider
import com.amazon.video.sdk.FailureErrorCode
import com.amazon.video.sdk.ObservableFutureCallback
import com.amazon.video.sdk.PlayerSdk
import com.amazon.video.sdk.content.CacheConfigData
import com.amazon.video.sdk.content.CacheContentConfigData
import com.amazon.video.sdk.content.CachePriority
import com.amazon.video.sdk.player.ContentConfigData
import com.amazon.video.sdk.player.ContentState
import com.amazon.video.sdk.player.DataPrivacyImpl
import com.amazon.video.sdk.player.PlaybackState
import com.amazon.video.sdk.player.PlaybackStateChangeCallback
import com.amazon.video.sdk.player.Player
import com.amazon.video.sdk.player.PlayerConfig
import com.amazon.video.sdk.player.PlayerEvent
import com.amazon.video.sdk.player.RenderingConfigData
import com.amazon.video.sdk.player.SurfaceHandlingMode
import com.amazon.video.sdk.player.VideoType
import java.util.concurrent.Executors
import org.slf4j.Logger

/**
 * The context and identity manager are used only to build the SDK wrapper, so one manager holds at
 * most one SDK handle and one player at a time.
 */
class PlayerManagerImpl(context: Context, identityManager: IdentityManager) : PlayerManager {

    val logger: Logger by piiAwareLogger()
    /**
     * Maps each subscribed PlayerListener to the exact adapter instances registered with the
     * player, so unsubscribe can pass the same objects to off; destroy clears it.
     */
    private var rothkoPlayerEventListeners = RothkoPlayerEventListeners()
    /**
     * Stays null until initializePlayer runs and is set back to null by destroy; most methods
     * check it first.
     */
    private var player: Player? = null
    private var playerSdkWrapper: AmazonAndroidVideoPlayerSDK = AmazonAndroidVideoPlayerSDK(context, identityManager)
    /**
     * Stays null until the initialization callback's onSuccess assigns it.
     */
    private var playerSdk: PlayerSdk? = null

    /**
     * Asks the SDK's local content manager to cache one title, starting at position, with high
     * priority and TimeSpan.MAX_VALUE as its cache span.
     */
    override fun cacheContent(titleID: TitleId, position: Long, videoType: VideoType, playbackToken: String) {
        if (playerSdk == null) {
            throw PlayerSDKNotReadyException("Can't cache content till SDK is ready")
        }

        // The request is a one-element list whose third constructor argument is an empty list.
        playerSdk!!.localContentManagerFeature.cache(
            listOf(
                CacheContentConfigData(
                    ContentConfigData(
                        playbackToken = playbackToken,
                        titleId = titleID.id,
                        position = position,
                        videoType = videoType
                    ),
                    CacheConfigData(CachePriority.HIGH, TimeSpan.MAX_VALUE),
                    emptyList()
                )
            )
        )
    }

    /**
     * Needs the SDK but not a player, so it can run before initializePlayer.
     */
    override fun clearCache() {
        if (playerSdk == null) {
            throw PlayerSDKNotReadyException("Can't clear cache till SDK is ready")
        }

        playerSdk!!.localContentManagerFeature.clearCache()
    }

    /**
     * Removes the adapters only from the local map and does not call off; the player is destroyed
     * first, then the field is nulled, so a second destroy throws.
     */
    override fun destroy() {
        if (player != null) {
            player!!.destroy()
            rothkoPlayerEventListeners.listenersMap.clear()
            player = null
        } else {
            throw PlayerUnavailableException("Player is null, can't perform player.destroy")
        }
    }

    /**
     * Prefers the active stream's label and falls back to its id when the label is null; returns
     * null when the group is missing or has no streams.
     */
    override fun getActiveAudioStreamId(): String? {
        if (player == null) {
            throw PlayerUnavailableException("Player is null, can't get active audio stream Id")
        }

        val audioStreamGroup = player!!.streamFeature.audioStreams

        if (audioStreamGroup != null && audioStreamGroup.streams.isNotEmpty()) {
            return audioStreamGroup.activeStream.label ?: audioStreamGroup.activeStream.id
        } else {
            logger.run { info("No audio stream group available for active audio stream Id") }
            return null
        }
    }

    /**
     * Returns the active timed-text stream id only while captions are shown, so a selected but
     * hidden track yields null.
     */
    override fun getActiveSubtitleId(): String? {
        if (player == null) {
            throw PlayerUnavailableException("Player is null, can't get active subtitle Id")
        }

        val timedTextStreamGroup = player!!.streamFeature.timedTextStreams

        if (timedTextStreamGroup != null && timedTextStreamGroup.streams.isNotEmpty()) {
            return when (isSubtitleOn()) {
                true -> timedTextStreamGroup.activeStream.id
                false -> null
            }
        } else {
            logger.run { info("No audio stream group available for active subtitle Id") }
            return null
        }
    }

    /**
     * Each option is flagged active by equality with the group's activeStream. For example,
     * streams [A, B] with B active give [(A,false), (B,true)].
     */
    override fun getAudioStreams(): List<AudioStreamOption> {
        if (player == null) {
            throw PlayerUnavailableException("Player is null, can't get audio streams")
        }

        val audioStreamGroup = player!!.streamFeature.audioStreams

        // A missing group returns an empty list, unlike an empty group, which gets the placeholder
        // below.
        if (audioStreamGroup == null) {
            logger.run { info("No audio stream options available") }
            return listOf()
        }
        val audioStreamOptionList = mutableListOf<AudioStreamOption>()

        val active = audioStreamGroup.activeStream
        audioStreamGroup.streams.forEach { audioStream ->
            audioStreamOptionList.add(AudioStreamOption(audioStream, audioStream == active))
        }
        // When the group exists but has no streams, a single (null, false) option is returned
        // instead of an empty list.
        if (audioStreamOptionList.isEmpty()) {
            audioStreamOptionList.add(AudioStreamOption(null, false))
        }

        return audioStreamOptionList
    }

    /**
     * Delegates to the player; the elvis branch only runs when player is null.
     */
    override fun getCurrentContentState(): ContentState {
        player?.let {
            return it.contentState
        } ?: run {
            throw PlayerUnavailableException("Player is null, can't get current content state.")
        }
    }

    override fun getCurrentPosition(): Long {
        player?.let {
            return it.currentTime.currentPosition
        } ?: run {
            throw PlayerUnavailableException("Player is null, can't get current position.")
        }
    }

    /**
     * The first entry is always an "off" option with a null stream, marked selected when captions
     * are hidden. If captions are hidden, no real stream is marked active. For example, with
     * captions shown, streams [en, es] and es active, the result is [(null,false), (en,false),
     * (es,true)].
     */
    override fun getSubtitles(): List<SubtitleOption> {
        if (player == null) {
            throw PlayerUnavailableException("Player is null, can't get subtitles")
        }

        val timedTextStreamGroup = player!!.streamFeature.timedTextStreams

        if (timedTextStreamGroup == null) {
            logger.run { info("No subtitle options available") }
            return listOf()
        }

        val subtitleOptionList = mutableListOf<SubtitleOption>()

        subtitleOptionList.add(SubtitleOption(null, !this.isSubtitleOn()))

        val active = timedTextStreamGroup.activeStream
        // isSubtitleOn is re-queried for every stream rather than read once.
        timedTextStreamGroup.streams.forEach { subtitle ->
            when (!this.isSubtitleOn()) {
                true -> subtitleOptionList.add(SubtitleOption(subtitle, false))
                false -> subtitleOptionList.add(SubtitleOption(subtitle, subtitle == active))
            }
        }

        return subtitleOptionList
    }

    /**
     * Assigns whatever player the SDK returns for this config, replacing any earlier player
     * reference.
     */
    override fun initializePlayer(playerConfig: PlayerConfig) {
        if (playerSdk != null) {
            player = playerSdk!!.getPlayerFeature(playerConfig)
        } else {
            throw PlayerSDKNotReadyException("Player can't be initialized until SDK is ready")
        }
    }

    /**
     * Returns immediately; the outcome reaches sdkListener through the callback below, and only
     * success makes cacheContent, clearCache and initializePlayer usable.
     */
    override fun initializePlayerSDK(
        sdkListener: PlayerSdkInitializationListener,
        adConfigProvider: AdConfigProvider
    ) {
        val sdkCallback = object: ObservableFutureCallback() {
            // Logs the throwable's message, if any, and forwards the numeric error code; playerSdk
            // stays null.
            override fun onFailure(t: Throwable?, errorCode: FailureErrorCode) {
                logger.error("Failed to initialize player SDK${t?.message}")
                sdkListener.onFailure(errorCode.errorCode())
            }

            override fun onSuccess(result: Any) {
                // The untyped result is cast to PlayerSdk before the listener is told, so a
                // listener reacting to onSuccess can call initializePlayer.
                playerSdk = result as PlayerSdk
                sdkListener.onSuccess()
            }
        }

        // A new single-thread executor is created on each call and is also handed to the
        // initializer task itself.
        val sdkInitService = Executors.newSingleThreadExecutor()
        val initTask = PlayerSdkInitializer(playerSdkWrapper, sdkCallback, adConfigProvider, sdkInitService)
        sdkInitService.submit(initTask)
    }

    /**
     * True only for PlaybackState.Playing; every other state, such as paused or buffering, yields
     * false.
     */
    override fun isPlaying(): Boolean {
        player?.let {
            return it.playbackState == PlaybackState.Playing
        } ?: run {
            throw PlayerUnavailableException("Player is null, can't get playback state")
        }
    }

    /**
     * Reports whether captions are currently shown, and returns false when the player has no
     * timed-text group.
     */
    fun isSubtitleOn(): Boolean {
        if (player == null) {
            throw PlayerUnavailableException("Player is null, can't set subtitle")
        }
        val timedTextStreamGroup = player!!.streamFeature.timedTextStreams
        if (timedTextStreamGroup == null) {
            logger.run { info("timed text streams not available, can't check subtitle on/off") }
            return false
        }
        return timedTextStreamGroup.isShowingCaptions
    }

    override fun isVideoTrackRecreationSupported(): Boolean {
        player?.let {
            return it.isVideoTrackRecreationSupported()
        } ?: run {
            throw PlayerUnavailableException("Player is null, can't get isVideoTrackRecreationSupported")
        }
    }

    /**
     * Same as start, but with isStart false, so content is loaded through player.load without
     * rendering.
     */
    override fun load(
        parentView: ViewGroup,
        titleID: TitleId,
        position: Long,
        videoType: VideoType,
        playbackToken: String,
        ePrivacyConsentData: EPrivacyConsentData
    ) {
        startOrLoadContent(parentView, titleID, position, videoType, false, playbackToken, ePrivacyConsentData)
    }

    override fun pause() {
        if (player != null) {
            player!!.pause()
        } else {
            throw PlayerUnavailableException("Player is null, can't perform player.pause")
        }
    }

    override fun play() {
        if (player != null) {
            player!!.play()
        } else {
            throw PlayerUnavailableException("Player is null, can't perform player.play")
        }
    }

    override fun seek(position: Long) {
        if (player != null) {
            player!!.seek(position)
        } else {
            throw PlayerUnavailableException("Player is null, can't perform player.seek")
        }
    }

    /**
     * The same exception is thrown when the option carries no stream, such as the (null, false)
     * placeholder from getAudioStreams.
     */
    override fun setAudioStream(audioStreamOption: AudioStreamOption) {
        if (player == null || audioStreamOption.audioStream == null) {
            throw PlayerUnavailableException("Player is null, can't set audio stream")
        }

        player!!.streamFeature.selectActiveAudioStream(audioStreamOption.audioStream)
        logger.run { info("setting audio stream to ${audioStreamOption.audioStream.id}") }
    }

    /**
     * A non-null stream first turns captions on and then selects that stream. A null stream, the
     * "off" entry from getSubtitles, only hides captions and leaves the selected track unchanged.
     */
    override fun setSubtitle(subtitleOption: SubtitleOption) {
        if (player == null) {
            throw PlayerUnavailableException("Player is null, can't set subtitle")
        }
        val timedTextStreamSelected = subtitleOption.timedTextStream

        if (timedTextStreamSelected != null) {
            this.toggleSubtitle(true)
            player!!.streamFeature.selectActiveTimedTextStream(timedTextStreamSelected)
        } else {
            this.toggleSubtitle(false)
        }
    }

    override fun setVolume(volume: Float) {
        if (player == null) {
            throw PlayerUnavailableException("Player is null, can't perform player.seek")
        }

        // Only the upper bound is clamped. For example, 1.5 becomes 1.0f, while 0.3 and negative
        // values pass through unchanged.
        player!!.volumeFeature.setVolume(if (volume > 1.0) 1.0f else volume)
    }

    /**
     * Like load, but with isStart true, so the content is rendered into parentView.
     */
    override fun start(
        parentView: ViewGroup,
        titleID: TitleId,
        position: Long,
        videoType: VideoType,
        playbackToken: String,
        ePrivacyConsentData: EPrivacyConsentData
    ) {
        startOrLoadContent(parentView, titleID, position, videoType, true, playbackToken, ePrivacyConsentData)
    }

    /**
     * Builds the content configuration and either starts playback with rendering or only loads the
     * content, depending on isStart.
     */
    fun startOrLoadContent(parentView: ViewGroup, titleID: TitleId, position: Long, videoType: VideoType, isStart: Boolean, playbackToken: String, ePrivacyConsentData: EPrivacyConsentData) {
        // For non-live content, videoType is not passed, so the constructor's default applies, and
        // the requested position is kept.
        var contentConfig: ContentConfigData = ContentConfigData(
            playbackToken = playbackToken,
            titleId = titleID.id,
            position = position,
            dataPrivacy = DataPrivacyImpl(ePrivacyConsentData)
        )
        // Live content is rebuilt with its videoType and a null position, so the position argument
        // is ignored for live titles.
        if (videoType == VideoType.Live) {
            contentConfig = ContentConfigData(
                playbackToken = playbackToken,
                titleId = titleID.id,
                videoType = videoType,
                position = null,
                dataPrivacy = DataPrivacyImpl(ePrivacyConsentData)
            )
        }

        // Used only by start; load receives just the content configuration.
        // SurfaceHandlingMode.CREATE is paired with parentView as the container.
        val renderingConfig = RenderingConfigData(SurfaceHandlingMode.CREATE, parentView, null, -1, true)

        if (player != null) {
            when (isStart) {
                true -> player!!.start(contentConfig, renderingConfig)
                false -> player!!.load(contentConfig)
            }
        } else {
            throw PlayerUnavailableException("Player is null, can't perform player.start/load")
        }
    }

    /**
     * A listener that is already present in the map is ignored, so subscribing twice does not
     * register duplicate adapters.
     */
    override fun subscribePlayerListener(playerListener: PlayerListener) {
        if (player == null) {
            throw PlayerUnavailableException("Player is null, can't perform player.subscribePlayerListener")
        }

        if (!rothkoPlayerEventListeners.listenersMap.containsKey(playerListener)) {
            // Seven adapters, one per player event type, each forwarding to the same
            // PlayerListener.
            val playbackListener = rothkoPlayerEventListeners.PlaybackStateChangeEventListener(playerListener)
            val contentStateListener = rothkoPlayerEventListeners.ContentStateChangeEventListener(playerListener)
            val timeDataListener = rothkoPlayerEventListeners.TimeDataChangeEventListener(playerListener)
            val timelineListener = rothkoPlayerEventListeners.TimelineChangeEventListener(playerListener)
            val timelineEndedListener = rothkoPlayerEventListeners.TimelineEndedEventListener(playerListener)
            val playerErrorListener = rothkoPlayerEventListeners.PlayerErrorEventListener(playerListener)
            val contentErrorListener = rothkoPlayerEventListeners.ContentErrorEventListener(playerListener)
            val listeners = mutableSetOf(
                playbackListener,
                contentStateListener,
                timeDataListener,
                timelineListener,
                timelineEndedListener,
                playerErrorListener,
                contentErrorListener
            )

            // The set is stored before registration so unsubscribe can find every adapter passed
            // to on.
            rothkoPlayerEventListeners.listenersMap[playerListener] = listeners

            player!!.on(PlayerEvent.PlaybackStateChange::class.java, playbackListener)
            player!!.on(PlayerEvent.ContentStateChange::class.java, contentStateListener)
            player!!.on(PlayerEvent.TimeDataChange::class.java, timeDataListener)
            player!!.on(PlayerEvent.TimelineChange::class.java, timelineListener)
            player!!.on(PlayerEvent.TimelineEnded::class.java, timelineEndedListener)
            player!!.on(PlayerEvent.PlayerError::class.java, playerErrorListener)
            player!!.on(PlayerEvent.ContentError::class.java, contentErrorListener)
        }
    }

    /**
     * Shows or hides captions; when the player has no timed-text group it only logs and returns
     * without effect.
     */
    fun toggleSubtitle(doSetSubtitle: Boolean) {
        if (player == null) {
            throw PlayerUnavailableException("Player is null, can't set subtitle")
        }
        val timedTextStreamGroup = player!!.streamFeature.timedTextStreams
        if (timedTextStreamGroup == null) {
            logger.run { info("timed text streams not available, can't disable subtitle") }
            return
        }
        timedTextStreamGroup.showCaptions(doSetSubtitle)
    }

    override fun unload() {
        if (player != null) {
            player!!.unload()
        } else {
            throw PlayerUnavailableException("Player is null, can't perform player.unload")
        }
    }

    /**
     * Detaches each stored adapter from its event type and then drops the map entry. An unknown
     * listener leads to nothing beyond the remove.
     */
    override fun unsubscribePlayerListener(playerListener: PlayerListener) {
        if (player == null) {
            throw PlayerUnavailableException("Player is null, can't perform player.unsubscribePlayerListener")
        }
        val listenerSet = rothkoPlayerEventListeners.listenersMap[playerListener]
        if (!listenerSet.isNullOrEmpty()) {
            // Each branch matches one adapter type so off is called with the event class it was
            // registered for; the playback adapter is matched through its
            // PlaybackStateChangeCallback interface.
            listenerSet.forEach { listener ->
                when (listener) {
                    is PlaybackStateChangeCallback -> {
                        player!!.off(PlayerEvent.PlaybackStateChange::class.java, listener)
                    }
                    is RothkoPlayerEventListeners.ContentStateChangeEventListener -> {
                        player!!.off(PlayerEvent.ContentStateChange::class.java, listener)
                    }
                    is RothkoPlayerEventListeners.TimeDataChangeEventListener -> {
                        player!!.off(PlayerEvent.TimeDataChange::class.java, listener)
                    }
                    is RothkoPlayerEventListeners.TimelineChangeEventListener -> {
                        player!!.off(PlayerEvent.TimelineChange::class.java, listener)
                    }
                    is RothkoPlayerEventListeners.TimelineEndedEventListener -> {
                        player!!.off(PlayerEvent.TimelineEnded::class.java, listener)
                    }
                    is RothkoPlayerEventListeners.PlayerErrorEventListener -> {
                        player!!.off(PlayerEvent.PlayerError::class.java, listener)
                    }
                    is RothkoPlayerEventListeners.ContentErrorEventListener -> {
                        player!!.off(PlayerEvent.ContentError::class.java, listener)
                    }
                }
            }
        }
        // Runs even when no set was found, so the map never keeps an entry for an unsubscribed
        // listener.
        rothkoPlayerEventListeners.listenersMap.remove(playerListener)
    }
}
