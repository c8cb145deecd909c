/*
 * onCreateView resolves every dependency from the app's Dagger component, builds the presenter
 * with this fragment as its view, and binds all views and click listeners; onViewCreated then
 * waits on the SDK status before startPlayback runs. startPlayback is also the path for next-up
 * titles through playNewContent, so it runs more than once on one view. State shared across these
 * paths is startPlaybackProps, streamingStartTime, the lazily made media session and the
 * react-native SharedPreferences, which hold both the wifi-only flag and the total watch time.
 * onDestroyView cancels the chrome timer and tears down the player and the session.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.amazon.imdb.tv.PlaybackContent
import com.amazon.imdb.tv.PlaybackContentType
import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.R
import com.amazon.imdb.tv.mobile.app.cookieconsent.EPrivacyConsentManager
import com.amazon.imdb.tv.mobile.app.dagger.DaggerAppComponent
import com.amazon.imdb.tv.mobile.app.images.ImageCacheManager
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.metrics.nexus.NexusActionType
import com.amazon.imdb.tv.mobile.app.metrics.nexus.NexusMetricData
import com.amazon.imdb.tv.mobile.app.player.audiofocus.AudioFocusListener
import com.amazon.imdb.tv.mobile.app.player.model.PlayableContentType
import com.amazon.imdb.tv.mobile.app.player.model.StartPlaybackProps
import com.amazon.imdb.tv.mobile.app.player.nextup.NextUp
import com.amazon.imdb.tv.mobile.app.player.presentation.PlayerPresenter
import com.amazon.imdb.tv.mobile.app.player.presentation.PlayerPresenterImpl
import com.amazon.imdb.tv.mobile.app.player.sdk.PlayerSdkInitializationStatus
import com.amazon.imdb.tv.mobile.app.player.startNewContent
import com.amazon.imdb.tv.mobile.app.player.ui.playerOptions.PlayerOptionsListAdapter
import com.amazon.imdb.tv.mobile.app.player.ui.seekbar.AdTimelineSeekBar
import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings
import com.amazon.imdb.tv.mobile.app.translation.TranslationManager
import com.amazon.imdb.tv.mobile.app.watchtime.WatchtimeStore
import com.amazon.imdb.tv.player.common.audiofocus.AudioFocusManager
import com.amazon.imdb.tv.player.impl.ImmutableTitleIdImpl
import com.amazon.imdb.tv.player.model.AudioStreamOption
import com.amazon.imdb.tv.player.model.SubtitleOption
import com.amazon.video.sdk.player.AdditionalPlayerConfigs
import com.amazon.video.sdk.player.PlayerConfigData
import com.amazon.video.sdk.player.timeline.Timeline
import com.google.gson.Gson
import cylavio.Action
import org.joda.time.DateTime

/**
 * The native player screen. It plays the [StartPlaybackProps] in its arguments once the player SDK
 * is ready, through [PlayerPresenter], and draws what the presenter and the state machine ask for;
 * every view change is posted to the UI thread through a runnable of this package.
 */
class PlaybackFragment : Fragment(), PlayerViewInterface, SeekBar.OnSeekBarChangeListener {
    val logger by piiAwareLogger()
    lateinit var app: MainApplication
    lateinit var translationManager: TranslationManager
    lateinit var imageCacheManager: ImageCacheManager
    /**
     * Created in onCreateView with this fragment as its view; every PlayerViewInterface callback
     * and seek-bar hook goes through it, and touching it before onCreateView throws.
     */
    lateinit var playerPresenter: PlayerPresenter
    internal lateinit var audioFocusManager: AudioFocusManager
    /**
     * Holds the wifiOnly flag and also the accumulated watch time under TOTAL_WATCHTIME_KEY;
     * values are stored as strings.
     */
    lateinit var streamOnWifiSharedPreferences: SharedPreferences
    private lateinit var metricsLogger: MetricsLogger
    private lateinit var ePrivacyConsentManager: EPrivacyConsentManager
    private lateinit var watchtimeStore: WatchtimeStore
    /**
     * Read from the arguments in onCreateView, null if absent, and replaced by playNewContent;
     * while null, startPlayback does nothing.
     */
    var startPlaybackProps: StartPlaybackProps? = null

    /**
     * These view fields are all assigned from the inflated layout in onCreateView; reading one
     * earlier throws.
     */
    private lateinit var playerContainer: FrameLayout
    lateinit var playerChromeOverlay: View
    lateinit var loadingSpinner: View
    lateinit var exitButton: View
    lateinit var titleInfoNameView: TextView
    lateinit var titleInfoEpisodeView: TextView
    lateinit var seekBarLayout: View
    lateinit var seekBar: AdTimelineSeekBar
    lateinit var seekTimeTextView: TextView
    lateinit var videoTimeText: TextView
    lateinit var totalDurationText: TextView
    lateinit var playPauseImageView: ImageView
    lateinit var seekForwardImageView: ImageView
    lateinit var seekBackImageView: ImageView
    lateinit var adsInfo: View
    lateinit var adBreaksInfoText: TextView
    lateinit var adsCountdownTimer: TextView
    lateinit var adsCountdownProgressBar: ProgressBar
    lateinit var adsPlayerChromeTitle: View
    lateinit var nextUpView: View
    lateinit var nextUpTimer: ProgressBar
    lateinit var nextUpRegulatoryRating: TextView
    lateinit var nextUpContentText: TextView
    lateinit var nextUpImageView: ImageView
    lateinit var nextUpPlayButton: View
    lateinit var playerOptionsMenuButton: View
    lateinit var playerOptionsExitButton: View
    lateinit var playerOptionsLayout: View
    lateinit var playerOptionsList: View
    lateinit var optionSeletionsList: View
    lateinit var selectedListHeader: TextView
    lateinit var selectedAudioText: TextView
    lateinit var selectedSubtitleText: TextView
    lateinit var audioInterruptDot: View
    lateinit var watchFromBeginRow: View

    /**
     * This class only reads the dialogs; useCellularDataDialog alone is guarded by isInitialized,
     * so its dismiss and showing checks do nothing before it exists.
     */
    lateinit var errorDialog: AlertDialog
    lateinit var streamOnWifiAlertDialog: AlertDialog
    lateinit var useCellularDataDialog: AlertDialog
    var streamOnWifiDialogTitleText: TextView? = null
    var streamOnWifiDialogMessageText: TextView? = null
    var streamOnWifiDialogBackText: TextView? = null
    var streamOnWifiDialogUseCellularDataText: TextView? = null
    /**
     * A NextUpOnClickListener cancels this on click, so it has to be assigned before that listener
     * can fire.
     */
    lateinit var nextUpCountDownTimer: NextUpCountDownTimer
    var audioStreamsAdapter: PlayerOptionsListAdapter<AudioStreamOption>? = null
    var subtitleStreamAdapter: PlayerOptionsListAdapter<SubtitleOption>? = null
    /**
     * Epoch milliseconds when the current stretch of streaming began; 0 means nothing is being
     * timed, and endAndCacheCurrentWatchTime resets it to 0.
     */
    var streamingStartTime = 0L
    /**
     * Made on first use in updateMediaSessionPlaybackState and released in onDestroyView.
     */
    private var mediaSession: MediaSession? = null
    /**
     * One shared instance, so removeCallbacks can cancel the pending post before a new one is
     * queued.
     */
    private val noUserInteractionRunnable = NoUserInteractionRunnable(this)

    /**
     * Applies the chosen track through the presenter, then closes the options panel by the same
     * path as its exit button.
     */
    val onAudioOptionsItemClickListener = object : PlayerOptionsListAdapter.OnClickPlayerOptionItemListener<AudioStreamOption> {
        override fun onClick(item: AudioStreamOption) {
            playerPresenter.setAudioStream(item)
            dismissPlayerOptions()
        }
    }

    /** Pauses VOD when the headphones are unplugged. */
    val becomingNoisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            playerPresenter.pausePlayback()
        }
    }
    /**
     * Pairs with becomingNoisyReceiver; nothing in this class registers them.
     */
    val becomingNoisyIntentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The application must be MainApplication and its appComponent the generated
        // DaggerAppComponent, or these casts throw.
        app = requireActivity().application as MainApplication
        val component = app.appComponent as DaggerAppComponent
        translationManager = component.providesTranslationManagerProvider.get()
        imageCacheManager = component.providesImageCacheManagerProvider.get()
        metricsLogger = component.metricsLoggerProvider.get()
        ePrivacyConsentManager = component.ePrivacyConsentManagerProvider.get()
        // A new WatchtimeStore per view creation, shared with the presenter below.
        watchtimeStore = WatchtimeStore(requireContext())
        streamOnWifiSharedPreferences = requireContext().getSharedPreferences("react-native", Context.MODE_PRIVATE)
        startPlaybackProps = requireArguments().getParcelable("startPlaybackProps")
        val playerManager = component.providesPlayerManagerProvider.get()
        // Uses the fragment's lifecycleScope, not the view's, so presenter coroutines outlive a
        // destroyed view until the fragment itself is destroyed.
        playerPresenter = PlayerPresenterImpl(this, playerManager, component.providesNetworkManagerProvider.get(),
            component.providesIdentityManagerProvider.get(), metricsLogger, component.playerSdkInitializationWrapperProvider.get(),
            component.providesWeblabManagerProvider.get(), lifecycleScope, component.providesARTNativeMetricsManagerProvider.get(),
            translationManager, watchtimeStore)
        // AudioFocusListener gets the same playerManager instance passed to the presenter, plus
        // this fragment.
        audioFocusManager = AudioFocusManager(requireContext(), AudioFocusListener(playerManager, this))

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val root = inflater.inflate(R.layout.playback_fragment, container, false)
        // requireViewById throws IllegalArgumentException when an id is absent, so every variant
        // of playback_fragment must contain all of these views.
        playerContainer = root.requireViewById(R.id.player_container)
        playerChromeOverlay = root.requireViewById(R.id.player_chrome_overlay)
        loadingSpinner = root.requireViewById(R.id.loading_spinner)
        exitButton = root.requireViewById(R.id.exit_button)
        titleInfoNameView = root.requireViewById(R.id.title_info_name)
        titleInfoEpisodeView = root.requireViewById(R.id.title_info_episode)
        seekBarLayout = root.requireViewById(R.id.seek_bar_layout)
        seekBar = root.requireViewById(R.id.seek_bar)
        seekTimeTextView = root.requireViewById(R.id.seek_time_text)
        videoTimeText = root.requireViewById(R.id.video_time_text)
        totalDurationText = root.requireViewById(R.id.total_duration_text)
        playPauseImageView = root.requireViewById(R.id.play_pause)
        seekForwardImageView = root.requireViewById(R.id.seek_forward)
        seekBackImageView = root.requireViewById(R.id.seek_back)
        adsInfo = root.requireViewById(R.id.ads_info)
        adBreaksInfoText = root.requireViewById(R.id.ad_breaks_info_text)
        adsCountdownTimer = root.requireViewById(R.id.ads_countdown_timer)
        adsCountdownProgressBar = root.requireViewById(R.id.ads_countdown_progress_bar)
        adsPlayerChromeTitle = root.requireViewById(R.id.ads_player_chrome_title)
        nextUpView = root.requireViewById(R.id.next_up_view)
        nextUpTimer = root.requireViewById(R.id.next_up_timer)
        nextUpRegulatoryRating = root.requireViewById(R.id.next_up_regulatory_rating)
        nextUpContentText = root.requireViewById(R.id.next_up_content_text)
        nextUpImageView = root.requireViewById(R.id.next_up_image)
        nextUpPlayButton = root.requireViewById(R.id.next_up_play_button)
        playerOptionsMenuButton = root.requireViewById(R.id.player_options_menu_button)
        playerOptionsExitButton = root.requireViewById(R.id.player_options_exit_button)
        playerOptionsLayout = root.requireViewById(R.id.player_options_layout)
        playerOptionsList = root.requireViewById(R.id.player_options_list)
        optionSeletionsList = root.requireViewById(R.id.option_selections_list)
        selectedListHeader = root.requireViewById(R.id.selected_list_header)
        selectedAudioText = root.requireViewById(R.id.selected_audio_text)
        selectedSubtitleText = root.requireViewById(R.id.selected_subtitle_text)
        audioInterruptDot = root.requireViewById(R.id.audio_interrupt_dot)
        watchFromBeginRow = root.requireViewById(R.id.watch_from_begin_row)

        // Each listener gets this fragment and acts through its fields and presenter; the layout
        // rows below are wired without being kept as fields.
        playerContainer.setOnClickListener(PlaybackSurfaceClickListener(this))
        playPauseImageView.setOnClickListener(PlayPauseClickListener(this))
        seekForwardImageView.setOnClickListener(FastForwardClickListener(this))
        seekBackImageView.setOnClickListener(RewindClickListener(this))
        exitButton.setOnClickListener(FinishPlaybackClickListener(this))
        playerOptionsMenuButton.setOnClickListener(PlayerOptionsMenuClickListener(this))
        playerOptionsExitButton.setOnClickListener(ResetOptionsClickListener(this))
        root.requireViewById<View>(R.id.audio_option_row).setOnClickListener(AudioOptionsClickListener(this, root))
        root.requireViewById<View>(R.id.subtitle_option_row).setOnClickListener(SubtitlesOptionClickListener(this, root))
        selectedListHeader.setOnClickListener(ShowPlayerOptionsClickListener(this))
        watchFromBeginRow.setOnClickListener(ReplayClickListener(this))
        root.requireViewById<View>(R.id.next_up_hide_button).setOnClickListener(NextUpHideClickListener(this))
        // Window focus changes of the whole view tree are routed to PlaybackWindowFocusListener.
        root.viewTreeObserver.addOnWindowFocusChangeListener(PlaybackWindowFocusListener(this))
        return root
    }

    /**
     * Starts the title once the player SDK has started up; a failed start-up shows the error.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The observer is tied to the view's lifecycle, so it stops with the view and a recreated
        // view subscribes again; every SUCCESS received calls startPlayback once more.
        app.playerSdkInitializationWrapper.playerSdkStatus.observe(viewLifecycleOwner) { status ->
            when (status) {
                PlayerSdkInitializationStatus.SUCCESS -> startPlayback()
                PlayerSdkInitializationStatus.FAILED -> showPlaybackErrorDialog(
                    translationManager.getString(IMDbTVStrings.PLAYER_SDK_FAILED_TITLE),
                    translationManager.getString(IMDbTVStrings.PLAYER_SDK_FAILED_MSG),
                    translationManager.getString(IMDbTVStrings.PLAYER_SDK_FAILED_BUTTON)
                )
                else -> logger.info("Waiting for the player SDK: $status")
            }
        }
    }

    /**
     * Entry point for both the first title and next-up titles: the wifi check comes before any
     * player work, initialize precedes subscribe, the titles are posted, and only then is content
     * started and the chrome timer armed.
     */
    private fun startPlayback() {
        val props = startPlaybackProps ?: return
        // If blocked, the wifi notice is posted and no player is initialized in this call.
        if (isStreamingOverCellularBlocked()) {
            requireActivity().runOnUiThread(ShowStreamOverWifiAlertDialog(this))
            return
        }
        playerPresenter.initializePlayer(PlayerConfigData(requireContext(), null, AdditionalPlayerConfigs()))
        playerPresenter.subscribePlayerListeners()
        // Linear titles show the channel name, others the series name, each falling back to name:
        // an episode shows its series, a movie without seriesName its own name.
        val title = if (props.playableContentType == PlayableContentType.LINEAR) props.channelName ?: props.name else props.seriesName ?: props.name
        // Built only when episodeNumber is set: season 2, episode 5 named Pilot gives the SEASON
        // string, 2, the EPISODE string, 5 and Pilot, space separated; otherwise empty.
        val subTitle = if (props.episodeNumber != null) "${translationManager.getString(IMDbTVStrings.SEASON)} ${props.seasonNumber} " +
            "${translationManager.getString(IMDbTVStrings.EPISODE)} ${props.episodeNumber} ${props.name}" else ""
        requireActivity().runOnUiThread(UpdateTitleInfoRunnable(this, title, subTitle, null))
        val isLinear = props.playableContentType == PlayableContentType.LINEAR
        // Linear start and end times are ISO-8601 strings parsed to epoch ms, and a malformed one
        // throws here; position defaults to 0, load is false and a non-numeric metrics start time
        // becomes null.
        playerPresenter.startOrLoadPlayback(
            playerContainer,
            PlaybackContent(
                ImmutableTitleIdImpl(props.contentId),
                if (isLinear) PlaybackContentType.LINEAR else PlaybackContentType.VOD,
                props.endCreditsTime,
                props.linearStartTime?.let { DateTime.parse(it).millis },
                props.linearEndTime?.let { DateTime.parse(it).millis }
            ),
            props.position ?: 0L,
            false,
            ePrivacyConsentManager.getEPrivacyConsent(),
            props.startPlaybackTimeForMetrics?.toLongOrNull()
        )
        // Arms the five-second chrome hide as soon as content starts.
        resetUserNoInteractionTimer()
    }

    /** The user asked to stream on wifi only and the device is on mobile data. */
    private fun isStreamingOverCellularBlocked(): Boolean {
        // Only a stored value equal to true, ignoring case, turns the check on; anything else or a
        // null value lets streaming proceed.
        if (!streamOnWifiSharedPreferences.getString("wifiOnly", "false").toBoolean()) return false
        val connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives null capabilities and so false; only the active network is
        // checked, so a wifi connection is not blocked even with cellular available.
        return connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: false
    }

    /** Plays [props] in place of the current title. */
    fun playNewContent(props: StartPlaybackProps, nexusActionType: NexusActionType) {
        // The metric's action carries the action type and the new contentId as its name, under
        // page sub-type NextUp.
        recordNexusMetric("NextUp", Action.newBuilder().setType(nexusActionType.actionType).setName(props.contentId).build())
        startPlaybackProps = props
        // Props are swapped first so startPlayback, run on the UI thread, reads the new title.
        requireActivity().runOnUiThread { startPlayback() }
    }

    override fun onDestroyView() {
        // The pending hide is cancelled while the view still exists, then the player is destroyed
        // before the session is released.
        view?.removeCallbacks(noUserInteractionRunnable)
        playerPresenter.destroyPlayer()
        mediaSession?.release()
        super.onDestroyView()
    }

    /** Hides the chrome after a while without touches. */
    fun resetUserNoInteractionTimer() {
        view?.apply {
            // Removing first keeps at most one hide pending, so each touch restarts the full five
            // seconds; with no view, nothing is scheduled.
            removeCallbacks(noUserInteractionRunnable)
            postDelayed(noUserInteractionRunnable, NO_USER_INTERACTION_TIMEOUT_MS)
        }
    }

    fun updateMediaSessionPlaybackState(isPlaying: Boolean) {
        // The session is created on the first call and reused after, tagged PlaybackFragment.
        val session = mediaSession ?: MediaSession(requireContext(), "PlaybackFragment").also { mediaSession = it }
        // State is playing or paused at the presenter's current position, at speed 1.
        session.setPlaybackState(
            PlaybackState.Builder()
                .setState(if (isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, playerPresenter.featurePosition, 1f)
                .build()
        )
        session.isActive = isPlaying
    }

    /** Adds this stretch of streaming to the total watch time kept for the in-app review prompt. */
    fun endAndCacheCurrentWatchTime() {
        // Nothing is added when no stretch is being timed.
        if (streamingStartTime == 0L) return
        // Elapsed seconds as a fraction: a start at 1,000,000 ms and now 1,090,000 ms give 90.0.
        val seconds = (DateTime().millis - streamingStartTime) / 1000.0
        // The total is stored as a decimal string; a missing or unparsable value counts as 0, so
        // stored 120.0 plus 90.0 saves 210.0.
        val total = (streamOnWifiSharedPreferences.getString(TOTAL_WATCHTIME_KEY, "0")?.toDoubleOrNull() ?: 0.0) + seconds
        streamOnWifiSharedPreferences.edit().putString(TOTAL_WATCHTIME_KEY, total.toString()).apply()
        // Reset so a second call without a new start adds nothing.
        streamingStartTime = 0L
    }

    fun recordNexusMetric(pageSubType: String, action: Action) {
        // Page type is always Player; the whole record goes to the metrics logger as one JSON
        // string.
        metricsLogger.recordEngagmentMetric(Gson().toJson(NexusMetricData(pageType = "Player", pageSubType = pageSubType, Action = action)))
    }

    /**
     * Reuses the exit button's listener with a null view, so both paths close the panel the same
     * way.
     */
    fun dismissPlayerOptions() = ResetOptionsClickListener(this).onClick(null)

    /** Closes the mobile-data notice and plays again where playback stopped. */
    fun dismissDialogAndReloadPlayer() {
        // A dialog never built is skipped, and the player reloads either way with the current
        // consent.
        if (::useCellularDataDialog.isInitialized) useCellularDataDialog.dismiss()
        playerPresenter.reloadPlayer(playerContainer, ePrivacyConsentManager.getEPrivacyConsent())
    }

    /**
     * False when the dialog was never built.
     */
    fun isUseCellularDataDialogShowing() = ::useCellularDataDialog.isInitialized && useCellularDataDialog.isShowing

    fun setAdsProgressAnimate(progressBar: ProgressBar, progress: Int) {
        // Animates the bar's progress property from its current value to the target over 500 ms.
        ObjectAnimator.ofInt(progressBar, "progress", progress).setDuration(ADS_PROGRESS_ANIMATION_MS).start()
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Only user drags are forwarded, as a fraction of max: 300 of 1200 sends 0.25;
        // programmatic progress updates are ignored.
        if (fromUser) playerPresenter.onSeekBarProgressChanged(progress.toDouble() / seekBar.max)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) = playerPresenter.onStartTrackingTouchSeekBar()

    override fun onStopTrackingTouch(seekBar: SeekBar) = playerPresenter.onStopTrackingTouchSeekBar()

    private fun ui(runnable: Runnable) {
        // With no activity the runnable is dropped; runOnUiThread runs it at once when already on
        // the UI thread, otherwise posts it.
        activity?.runOnUiThread(runnable)
    }

    /**
     * Each PlayerViewInterface call below only builds a runnable for its view change and hands it
     * to ui, so the presenter may call from any thread.
     */
    override fun togglePlayerChromeOverlayVisibility(visible: Boolean) = ui(PlayerChromeOverlayVisibilityRunnable(this, visible))
    override fun toggleLoadingSpinnerVisibility(visible: Boolean) = ui(LoadingSpinnerVisibilityRunnable(this, visible))
    override fun toggleSeekButtonsFunctionality(enabled: Boolean) = ui(SeekButtonsStateRunnable(this, enabled))
    override fun toggleExitButtonVisibility(visible: Boolean) = ui(ShowExitButtonRunnable(this, visible))
    override fun toggleTitleInfoVisibility(visible: Boolean) = ui(PlaybackTitleInfoVisibilityRunnable(this, visible))
    override fun toggleSeekBarLayoutVisibility(visible: Boolean) = ui(SeekBarLayoutVisibilityRunnable(this, visible))
    override fun togglePlayerOptionMenuVisibility(visible: Boolean) = ui(UpdatePlayerOptionsMenuButton(this, visible))
    override fun togglePlayerOptionsLayoutVisibility(visible: Boolean) = ui(PlayerOptionsLayoutVisibilityRunnable(this, visible))
    override fun toggleAdsInfoVisibility(visible: Boolean) = ui(AdsInfoVisibilityRunnable(this, visible))
    override fun toggleAdsTitleInfoVisibility(visible: Boolean) = ui(ShowAdsTitleRunnable(this, visible))
    override fun toggleFfAndRwVisibility(visible: Boolean) = ui(SeekButtonsVisibilityRunnable(this, visible))
    override fun togglePlayPauseButtonVisibility(visible: Boolean) = ui(PlayPauseVisibilityRunnable(this, visible))
    override fun toggleSeekBarFunctionality(enabled: Boolean) = ui(SeekBarEnableRunnable(this, enabled))
    override fun toggleNextUpVisibility(visible: Boolean) = ui(ShowNextUpRunnable(this, visible))
    override fun resetNextUpView() = ui(NextUpHideRunnable(this))
    override fun resetProgressBar() = ui(ClearWatchedAdBreaksRunnable(this))
    override fun onPlaybackResumed() = ui(PlaybackStartRunnable(this, requireActivity()))
    override fun onPlaybackPaused() = ui(PlaybackStopRunnable(this, requireActivity()))
    override fun updateCurrentSeekBarProgress(progress: Double) = ui(SetSeekBarProgressRunnable(this, progress))
    override fun updateVideoTimeView(time: String) = ui(UpdateVideoTimeText(this, time))
    override fun updateVideoTotalDurationView(duration: String) = ui(UpdateTotalDurationText(this, duration))
    override fun updateSeekTimeTextView(time: String) = ui(SeekTimeTextRunnable(this, time))
    /**
     * A null linear title falls back to the translated CHANNEL_NAME_FALLBACK string, and the
     * episode line is cleared.
     */
    override fun updateLinearTitle(title: String?) =
        ui(UpdateTitleInfoRunnable(this, title ?: translationManager.getString(IMDbTVStrings.CHANNEL_NAME_FALLBACK), "", null))
    override fun updateCurrentTimelineIndex(index: Long) = ui(MarkAdBreakWatchedRunnable(this, index))
    override fun setAdBreaksInfoTextView(currentAd: Int, totalAds: Int) = ui(UpdateAdBreaksInfoRunnable(this, currentAd, totalAds))
    /**
     * The runnable takes total before position, the reverse of this method's parameters.
     */
    override fun updateAdsProgressTimer(position: Long, total: Long) = ui(UpdateAdsCountdownRunnable(this, total, position))
    override fun setSeekBarMax(max: Int) = ui(UpdateSeekBarMax(this, max))
    override fun updateSeekBarTimeline(timeline: Timeline) = ui(PlaybackTimelineRunnable(this, timeline))

    override fun setNextUpView(nextUp: NextUp) {
        // The images map must be a LinkedHashMap or null at runtime; the cast is not checked for
        // its type arguments.
        @Suppress("UNCHECKED_CAST")
        ui(SetNextUpRunnable(this, nextUp.startPlaybackProps, nextUp.nextUpViewData.contentName,
            nextUp.nextUpViewData.regulatoryRating, nextUp.nextUpViewData.images as LinkedHashMap<String, Any>?))
    }

    /**
     * The dialog's button uses DialogFinishClickListener with this fragment.
     */
    override fun showPlaybackErrorDialog(title: String, message: String, ctaMsg: String) =
        ui(ShowErrorDialogRunnable(this, title, message, ctaMsg, DialogFinishClickListener(this)))

    /** Ends playback and closes the player screen. */
    override fun finishPlayback() {
        // Posted to the UI thread so it can be called from player callbacks; the player is
        // destroyed before the fragment is removed.
        activity?.runOnUiThread {
            playerPresenter.destroyPlayer()
            // isAdded skips removal once detached, and commitAllowingStateLoss lets removal
            // proceed after the activity saved its state.
            if (isAdded) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    /** Plays the next-up title when its card or play button is tapped. */
    inner class NextUpOnClickListener(private val props: StartPlaybackProps) : View.OnClickListener {
        override fun onClick(view: View?) {
            // Cancelled first so its onFinish cannot start the same title a second time.
            nextUpCountDownTimer.cancel()
            startNewContent(this@PlaybackFragment, props, NexusActionType.CLICK_START_CONTENT)
        }
    }

    /** Back on a player dialog leaves the player. */
    inner class HardwareBackButtonPressedListener : DialogInterface.OnKeyListener {
        override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
            // Other keys are left to the dialog's default handling.
            if (keyCode != KeyEvent.KEYCODE_BACK) return false
            // Acting only on key up makes one press finish once; returning true for the down event
            // too keeps the dialog from handling back itself.
            if (event.action == KeyEvent.ACTION_UP) {
                dialog.dismiss()
                finishPlayback()
            }
            return true
        }
    }

    companion object {
        /**
         * Chrome hides after 5000 ms without touches, ad progress animates over 500 ms, and watch
         * time is stored under TOTAL_WATCHTIME_KEY in the react-native preferences.
         */
        const val NO_USER_INTERACTION_TIMEOUT_MS = 5000L
        const val ADS_PROGRESS_ANIMATION_MS = 500L
        const val TOTAL_WATCHTIME_KEY = "TotalWatchtimeKey"
    }
}
