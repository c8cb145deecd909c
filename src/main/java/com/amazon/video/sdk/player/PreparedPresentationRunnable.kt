/*
 * Finishes setting up a player once a video presentation reports it is prepared, and ends by
 * announcing the new timeline and a Ready content state. PreparedPresentationRunnable works almost
 * entirely by writing into the fields of the PlayerImpl it is given and of that player's features:
 * the ad plan and timeline, the stream feature's video, audio and timed-text groups, the subtitle
 * pipeline, trickplay, volume, the debug dialog and the playlist. Stale callbacks are filtered
 * first: if the listener's presentation is being destroyed, or the listener is no longer the
 * player's current one, only Ready is reported. Several steps depend on values set by earlier
 * steps, and view work is posted to main-thread handlers rather than run inline.
 */
package com.amazon.video.sdk.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import com.amazon.atvplaybackdevice.types.ConsumptionType
import com.amazon.avod.acos.StorageHelper
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel
import com.amazon.avod.content.smoothstream.manifest.QualityLevel
import com.amazon.avod.content.urlvending.AudioTrackMetadata
import com.amazon.avod.core.Subtitle
import com.amazon.avod.media.ads.AdEnabledVideoPresentation
import com.amazon.avod.media.ads.AdPlan
import com.amazon.avod.media.ads.internal.EmptyAdPlan
import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext
import com.amazon.avod.media.playback.VideoOptions
import com.amazon.avod.media.playback.VideoPlayer
import com.amazon.avod.media.playback.VideoPresentation
import com.amazon.avod.media.playback.VideoSpecification
import com.amazon.avod.playback.IllegalPlayerStateException
import com.amazon.avod.playback.PlaybackEventReporter
import com.amazon.avod.playbackclient.subtitle.download.SubtitleDownloader
import com.amazon.avod.playbackclient.subtitle.download.SubtitlePluginResponseHolder
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage
import com.amazon.avod.playbackclient.subtitle.views.SubtitleTextController
import com.amazon.avod.util.DLog
import com.amazon.imdb.tv.mobile.app.R
import com.amazon.video.sdk.avod.playbackclient.activity.feature.PlaybackTrickplayFeature
import com.amazon.video.sdk.avod.playbackclient.activity.feature.SubtitleRenderRunnable
import com.amazon.video.sdk.avod.playbackclient.activity.feature.TrickplayPluginRunnable
import com.amazon.video.sdk.avod.playbackclient.control.PlaybackEventDispatchFactory
import com.amazon.video.sdk.avod.playbackclient.control.states.PlaybackControllerContext
import com.amazon.video.sdk.avod.playbackclient.debug.AddDebugButtonRunnable
import com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitleEventReporter
import com.amazon.video.sdk.avod.playbackclient.subtitle.download.SubtitleContentPlugin
import com.amazon.video.sdk.avod.playbackclient.subtitle.download.SubtitleFileDownloader
import com.amazon.video.sdk.avod.playbackclient.subtitle.download.SubtitlePresetsAction
import com.amazon.video.sdk.avod.playbackclient.subtitle.download.SubtitleStreamingDownloader
import com.amazon.video.sdk.avod.playbackclient.subtitle.presenters.SubtitlePresenter
import com.amazon.video.sdk.avod.playbackclient.subtitle.views.DefaultSubtitleTextController
import com.amazon.video.sdk.avod.playbackclient.subtitle.views.TTMLV2SubtitleTextController
import com.amazon.video.sdk.avod.playbackclient.utils.LoopRunner
import com.amazon.video.sdk.avod.playbackclient.utils.SubtitlesLanguageHelper
import com.amazon.video.sdk.player.playlist.PlaylistEvent
import com.amazon.video.sdk.player.videopreviewasset.VideoPreviewAssetFeatureImpl
import com.amazon.video.sdk.stream.AudioCodec
import com.amazon.video.sdk.stream.AudioStreamData
import com.amazon.video.sdk.stream.AudioStreamGroupImpl
import com.amazon.video.sdk.stream.AudioStreamMatcher
import com.amazon.video.sdk.stream.AudioType
import com.amazon.video.sdk.stream.AudioVariantImpl
import com.amazon.video.sdk.stream.StreamFeatureImpl
import com.amazon.video.sdk.stream.InitializeSubtitleViewsTask
import com.amazon.video.sdk.stream.UpdateActiveStreamTask
import com.amazon.video.sdk.stream.TimedTextStreamGroupImpl
import com.amazon.video.sdk.stream.VideoStreamGroupImpl
import com.google.common.base.Preconditions
import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableSet
import java.io.File
import java.util.Locale

/**
 * Runnable that applies a prepared presentation to the player; the listener argument must be the
 * one the player currently holds, or run() does almost nothing.
 */
class PreparedPresentationRunnable(
    private val listener: PlayerImpl.PlayerVideoPresentationEventListener,
    private val impl: PlayerImpl,
    private val presentation: VideoPresentation
) : Runnable {
    /**
     * Runs the whole prepare sequence in a fixed order: validity checks, timeline, SDK stream and
     * subtitle setup, volume, debug, playlist, views, then the two closing events.
     */
    override fun run() {
        // A prepare that arrives after destroy has started skips all setup but still emits
        // ContentState Ready to both the persistent and the one-time content-state listener sets,
        // so waiters see the same final event as on a full prepare.
        if (listener.isPresentationDestroyTriggered) {
            DLog.warnf(
                "${impl.playerImplLogPrefix}:PlayerVideoPresentationEventListener for %s ignoring onPrepared as presentation destroy has been triggered",
                listener.listenerContent
            )
            impl.onPlayerEvent(
                PlayerEvent.ContentStateChange(
                    ContentState.Ready
                ),
                impl.playbackContentStateChangeEventListenerSet,
                impl.playbackContentStateChangeOneTimeEventListenerSet
            )
            return
        }
        // Same early exit for a listener that has been replaced on the player, e.g. when new
        // content was loaded before the old presentation finished preparing.
        if (impl.videoPresentationEventListener != listener) {
            DLog.warnf(
                "${impl.playerImplLogPrefix}:PlayerVideoPresentationEventListener for %s ignoring onPrepared as listener is not attached to player",
                listener.listenerContent
            )
            impl.onPlayerEvent(
                PlayerEvent.ContentStateChange(
                    ContentState.Ready
                ),
                impl.playbackContentStateChangeEventListenerSet,
                impl.playbackContentStateChangeOneTimeEventListenerSet
            )
            return
        }
        // Only attaches this presentation when the player has none yet; an already-set
        // presentation is kept and not replaced here.
        if (impl.videoPresentation == null) {
            impl.setPresentationAndAttachListeners(presentation)
        }
        // Must run before videoPlayer is read on the next line.
        impl.checkVideoPlayerInitialized()
        impl.aloysiusPlaybackReporter =
            impl.videoPlayer.playbackExperienceController?.aloysiusReporter?.playbackReporter

        // Update the adPlan and the current timeline
        val adPlan: AdPlan =
            (presentation as? AdEnabledVideoPresentation)?.adPlan ?: EmptyAdPlan.INSTANCE
        // Presentations without ads get EmptyAdPlan, so the timeline code always receives a
        // non-null plan.
        impl.currentAdPlan = adPlan

        // The timeline is rebuilt from this presentation and plan, and the main-content offset
        // restarts at zero for the new content.
        impl.currentTimeline = impl.timelineDelegate.updateTimeline(presentation, adPlan)
        impl.mainContentOffsetMs = 0L

        // Flag the current timeline item index for recomputation
        impl.updateCurrentTimelineItemIndex.set(true)

        DLog.logf("${impl.playerImplLogPrefix}:Prepared Timeline: ${impl.currentTimeline}")

        // Runs after the ad plan and timeline fields above are set.
        impl.initializeTimeData()
        // All stream, subtitle and trickplay setup happens only for the SDK player; the volume,
        // debug, playlist and view steps below run for every player.
        if (impl.isSDKPlayer) {
            val feature: StreamFeatureImpl = impl._streamFeature
            // Both listeners are registered on this presentation's player every time this branch
            // runs.
            feature._videoPresentation = presentation
            // Listeners
            presentation.player.addListener(
                feature.audioTrackChangeListener
            )
            presentation.player.addListener(
                feature.qualityChangeListener
            )
            feature.videoStreamGroup =
                VideoStreamGroupImpl()
            val audioStreamPreferencesProvider = feature.audioStreamPreferencesProvider
            val audioStreamGroup = AudioStreamGroupImpl(audioStreamPreferencesProvider)
            feature.audioStreamGroup = audioStreamGroup
            audioStreamGroup.videoPresentation = presentation

            // Plumbing code to get audioTrackMetadataList from either VoD or Live stream.
            val audioTrackMetadataList: ImmutableList<AudioTrackMetadata>
            // Live streams build their audio track list from the manifest's language codes; other
            // streams ask the experience controller for a ready-made list.
            audioTrackMetadataList = if (presentation.getSpecification().isLiveStream()) {
                val videoPresentation = audioStreamGroup.videoPresentation
                // Falls back to an empty track list when the group has no presentation.
                if (videoPresentation != null) {
                    val playbackExperienceController =
                        videoPresentation.getPlayer().playbackExperienceController
                    val audioLanguageCodes: Set<String> =
                        playbackExperienceController.availableAudioLanguages
                    DLog.logf("Available audio languages (from manifest) are %s", audioLanguageCodes)
                    val builder = ImmutableList.Builder<AudioTrackMetadata>()
                    for (manifestCode in audioLanguageCodes) {
                        val languageCode = audioStreamGroup
                            .liveLanguageTransformer
                            .transformManifestCodeToLanguageCode(manifestCode)
                        val liveLanguageTransformer = audioStreamGroup.liveLanguageTransformer
                        Preconditions.checkNotNull(manifestCode, "manifestCode")
                        // The display-name lookup uses the lower-cased manifest code, so a
                        // manifest code "EN" is looked up as "en".
                        val displayName: String? = liveLanguageTransformer
                            .mLiveLanguageConfig
                            .mManifestCodeToDisplayNameMappingConfig
                            .value
                            .get(manifestCode.lowercase(Locale.US))
                        // orNull() turns an absent current track id into null, so no track is
                        // marked current in that case.
                        val isCurrentTrack = manifestCode == playbackExperienceController.audioTrackId.orNull()
                        // A manifest code is dropped unless it yields both a language code and a
                        // configured display name; the empty strings fill metadata fields that the
                        // manifest path does not supply.
                        if (languageCode != null && displayName != null) {
                            val audioTrackMetadata = AudioTrackMetadata(
                                manifestCode,
                                "",
                                displayName,
                                languageCode,
                                isCurrentTrack,
                                "",
                                ""
                            )
                            builder.add(audioTrackMetadata)
                        }
                    }
                    builder.build()
                } else {
                    ImmutableList.of()
                }
            } else {
                // Reading the list can throw IllegalPlayerStateException; it is caught and treated
                // as no audio tracks.
                try {
                    audioStreamGroup
                        .videoPresentation!!.player.playbackExperienceController.audioTrackMetadataList
                } catch (e: IllegalPlayerStateException) {
                    ImmutableList.of()
                }
            }
            // The metadata list is stored on the group before the audio streams derived from it
            // are added below.
            audioStreamGroup.audioTrackMetadataList = audioTrackMetadataList

            val audioStreams = audioStreamGroup.audioStreams
            val audioExperienceController = presentation.player.playbackExperienceController
            val audioStreamDataList = ArrayList<AudioStreamData>()
            for (metadata in audioTrackMetadataList) {
                // Tracks without an id get one built from language, subtype and position
                var audioTrackId = metadata.mAudioTrackId
                // A synthesized id looks like "en_dialog_2" for language "en", subtype "dialog" at
                // position 2; the position comes from indexOf, and a null subtype is formatted as
                // "null".
                if (audioTrackId.isEmpty()) {
                    audioTrackId = String.format(
                        "%s_%s_%s",
                        metadata.mLanguageCode,
                        metadata.mSubtype,
                        audioTrackMetadataList.indexOf(metadata)
                    )
                }
                val language = metadata.mLanguageCode
                val subtype = metadata.mSubtype?.lowercase(Locale.US) ?: ""
                // The subtype is lower-cased first, so "Commentary" maps to Commentary; an empty,
                // missing or unknown subtype falls to Dialog.
                val streamType: AudioType = when (subtype) {
                    "commentary" -> AudioType.Commentary
                    "dialog" -> AudioType.Dialog
                    "descriptive" -> AudioType.Descriptive
                    else -> AudioType.Dialog
                }
                // Uses the possibly synthesized id, so tracks without their own id are queried
                // under the generated one.
                val qualityLevels: List<QualityLevel>? =
                    audioExperienceController?.getQualityLevelsForGivenAudioStream(audioTrackId)
                        ?.get()
                // A quality level is kept only when its fourCC maps to a known codec that has a
                // tech; unknown codecs are skipped, so the list can be empty even when levels
                // exist.
                val domainQualityLevels: List<AudioVariantImpl> = if (qualityLevels == null) {
                    emptyList()
                } else {
                    val variants = ArrayList<AudioVariantImpl>()
                    for (qualityLevel in qualityLevels) {
                        val codec = AudioCodec.fromFourCC(qualityLevel.fourCC)
                        val tech = codec?.tech
                        if (codec != null && tech != null) {
                            variants.add(
                                AudioVariantImpl(codec, tech, qualityLevel.bitrate)
                            )
                        }
                    }
                    variants
                }
                // The primary audio quality level is read from the same controller for every
                // track, and the max variant is null when it is absent or its codec or tech is
                // unknown.
                val audioQualityLevel: AudioQualityLevel? =
                    audioExperienceController?.primaryAudioQualityLevel?.get()
                val maxAudioVariant: AudioVariantImpl? = if (audioQualityLevel != null) {
                    val audioCodec = AudioCodec.fromFourCC(audioQualityLevel.fourCC)
                    val avodAudioTech = audioCodec?.tech
                    if (audioCodec != null && avodAudioTech != null) AudioVariantImpl(
                        audioCodec, avodAudioTech, audioQualityLevel.bitrate
                    ) else null
                } else {
                    null
                }
                // The matcher holds only language and type, not the track id.
                val matcher = AudioStreamMatcher(language, streamType)
                val audioStreamData = AudioStreamData(
                    audioTrackId, language, streamType, matcher, metadata.mDisplayName,
                    domainQualityLevels, maxAudioVariant
                )
                DLog.logf(
                    "Found audio language %s and type %s", audioStreamData.language,
                    audioStreamData.type
                )
                audioStreamDataList.add(audioStreamData)
            }
            val audioStreamData = ImmutableList.copyOf(audioStreamDataList)
            // Streams are appended to the group's existing list; updateActiveStream is then called
            // with the full list in place.
            audioStreams.addAll(audioStreamData)
            audioStreamGroup.updateActiveStream()
            val context: Context = feature.context
            val preferencesProvider = feature.timedTextStreamPreferencesProvider
            val timedTextConfig = feature._timedTextConfig
            val featureAudioStreamGroup = feature.audioStreamGroup!!
            val aloysiusInteractionReporter = feature.aloysiusInteractionReporter
            // The timed-text group is given the audio group that was just assigned to the feature.
            val timedTextStreamGroup = TimedTextStreamGroupImpl(
                context,
                preferencesProvider,
                timedTextConfig,
                featureAudioStreamGroup,
                aloysiusInteractionReporter
            )
            feature.timedTextStreamGroup = timedTextStreamGroup
            val subtitleFeature =
                timedTextStreamGroup.playbackSubtitleFeature
            Preconditions.checkNotNull(presentation, "videoPresentation")
            // Subtitles are only set up while the feature has not been destroyed
            if (!subtitleFeature.mIsFeatureDestroyed.get()) {
                // The render runnable is wrapped in a LoopRunner with the configured poll interval
                // in milliseconds.
                subtitleFeature.mSubtitleUpdater = LoopRunner(
                    subtitleFeature.mSubtitleConfig.mSubtitleUpdatePollMillis.value,
                    SubtitleRenderRunnable(subtitleFeature)
                )
                // A config flag picks the TTML v2 controller or the default one; the presenter
                // built next uses that same controller instance.
                val textController: SubtitleTextController = if (subtitleFeature.mSubtitleConfig.mIsTTMLV2FullySupportedInRothko.value) TTMLV2SubtitleTextController() else DefaultSubtitleTextController()
                subtitleFeature.mSubtitleTextController = textController
                subtitleFeature.mSubtitlePresenter = SubtitlePresenter(
                    subtitleFeature.mContext,
                    textController,
                    subtitleFeature.mTimedTextConfig
                )
                subtitleFeature.mVideoPresentation =
                    presentation
                val videoPlayer: VideoPlayer = presentation.player
                val playbackReporter: PlaybackEventReporter = presentation.reporter
                val videoSpec: VideoSpecification = presentation.specification
                val videoOptions: VideoOptions = presentation.videoOptions
                subtitleFeature.mPlaybackExperienceController =
                    videoPlayer.playbackExperienceController
                // Without a storage path from the presentation, plugin files go under the general
                // file directory in streaming-plugins/<titleId>, e.g. streaming-plugins/T1 for
                // title id T1.
                val storagePath: File = subtitleFeature.mVideoPresentation.storagePath
                    ?: File(
                        StorageHelper.Holder.sInstance.generalFileDir,
                        String.format("streaming-plugins/%s", videoSpec.mTitleId)
                    )
                // Built as a PLAYBACK plugin session; later steps read this context, including its
                // consumption type, so it must be created first.
                subtitleFeature.mContentFetcherPluginContent =
                    ContentFetcherPluginContext(
                        videoSpec,
                        storagePath,
                        playbackReporter,
                        ContentFetcherPluginContext.PluginSessionType.PLAYBACK,
                        true,
                        null,
                        videoOptions.mSessionContext
                    )
                Preconditions.checkNotNull(
                    subtitleFeature.mDownloadService,
                    "downloadService cannot be null"
                )
                // The same response holder is given to both the presets action and the plugin.
                val responseHolder = SubtitlePluginResponseHolder()
                val pluginAction = SubtitlePresetsAction(subtitleFeature.mDownloadService, responseHolder)
                subtitleFeature.mSubtitlePlugin = SubtitleContentPlugin(pluginAction, responseHolder)
                // The plugin is initialized with the context built above before any downloader is
                // chosen.
                subtitleFeature.mSubtitlePlugin.init(subtitleFeature.mContentFetcherPluginContent)

                val languageHelper = subtitleFeature.mSubtitlesLanguageHelper
                val consumptionType: ConsumptionType =
                    subtitleFeature.mContentFetcherPluginContent.consumptionType
                val helperExperienceController = subtitleFeature.mPlaybackExperienceController
                // The helper can be initialized only once; a second run against the same helper
                // fails this checkState with IllegalStateException.
                Preconditions.checkState(!languageHelper.mInitialized, "Already initialized")
                Preconditions.checkNotNull(videoSpec, "videoSpec")
                languageHelper.mVideoSpec = videoSpec
                Preconditions.checkNotNull(consumptionType, "consumptionType")
                languageHelper.mConsumptionType = consumptionType
                Preconditions.checkNotNull(videoOptions, "videoOptions")
                languageHelper.mVideoOptions = videoOptions
                Preconditions.checkNotNull(helperExperienceController, "PlaybackExperienceController")
                languageHelper.mPlaybackExperienceController = helperExperienceController
                // The initialized flag is set only after all four fields are assigned, so a failed
                // null check leaves the helper uninitialized.
                languageHelper.mInitialized = true

                // A dispatch is created for the "Main" controller context and initialized before
                // any listener is added to its state-event proxy.
                subtitleFeature.mPlaybackEventDispatch = PlaybackEventDispatchFactory()
                    .createAndAttachDispatch(videoPlayer, PlaybackControllerContext("Main"))
                subtitleFeature.mPlaybackEventDispatch.initialize()
                subtitleFeature.mPlaybackEventDispatch.mStateEventListenerProxy
                    .addListener(subtitleFeature.mPlaybackStateEventListener)
                // The reporter is built from the timed-text reporter of the experience
                // controller's aloysiusReporter and is registered on the same proxy as the state
                // listener.
                subtitleFeature.mSubtitleEventReporter = SubtitleEventReporter(
                    subtitleFeature.mPlaybackExperienceController
                        .aloysiusReporter.aloysiusTimedTextReporter
                )
                subtitleFeature.mPlaybackEventDispatch.mStateEventListenerProxy
                    .addListener(subtitleFeature.mSubtitleEventReporter)

                val downloaderExperienceController = subtitleFeature.mPlaybackExperienceController
                val languageSupportedListener = subtitleFeature.mLanguageSupportedListener
                val subtitleLoadListener = subtitleFeature.mSubtitleLoadListener
                // orNull() passes null on to the language transform when no subtitles are
                // available.
                val availableSubtitles: ImmutableList<Subtitle>? =
                    subtitleFeature.mSubtitlesLanguageHelper.availableSubtitles.orNull()
                val subtitleLanguages: ImmutableSet<SubtitleLanguage> =
                    subtitleFeature.mSubtitlesLanguageHelper.transformToSubtitleLanguage(availableSubtitles)
                val subtitlePlugin = subtitleFeature.mSubtitlePlugin
                Preconditions.checkNotNull(downloaderExperienceController, "playbackExperienceController")
                Preconditions.checkNotNull(languageSupportedListener, "languageSupportedListener")
                Preconditions.checkNotNull(subtitleLoadListener, "subtitleLoadListener")
                Preconditions.checkNotNull(subtitleLanguages, "subtitleLanguagesFromContext")
                Preconditions.checkNotNull(subtitlePlugin, "subtitlePlugin")
                // Streaming delivery, when the controller supports it, uses the subtitle languages
                // computed above; otherwise the file downloader fetches through the content
                // plugin.
                val subtitleDownloader: SubtitleDownloader =
                    if (SubtitlesLanguageHelper.isStreamingSubtitlesSupported(downloaderExperienceController)) {
                        SubtitleStreamingDownloader(
                            downloaderExperienceController,
                            languageSupportedListener,
                            subtitleLoadListener,
                            subtitleLanguages
                        )
                    } else {
                        SubtitleFileDownloader(
                            languageSupportedListener,
                            subtitleLoadListener,
                            subtitlePlugin
                        )
                    }
                subtitleFeature.mSubtitleDownloader = subtitleDownloader
                subtitleDownloader.initialize()
                // The feature is marked active only after its downloader has been initialized.
                subtitleFeature.mIsFeatureActive = true
            }
            // The active timed-text stream is updated later on the group's main-thread handler,
            // not inline.
            val timedTextStartTask = UpdateActiveStreamTask(timedTextStreamGroup)
            val handler: Handler = timedTextStreamGroup.mainThreadHandler
            handler.post(timedTextStartTask)

            // Diagnostics Reporter
            feature._videoPresentation
                ?.run { getPlayer() }
                ?.run { playbackExperienceController }
                ?.run { aloysiusReporter }
                ?.run { diagnosticsReporter }

            // Trigger Trickplay
            val videoPreviewAssetFeature: VideoPreviewAssetFeatureImpl = impl._videoPreviewAssetFeature
            // Trickplay starts only when the preview asset feature is enabled, and its runnable is
            // posted to the main looper.
            if (videoPreviewAssetFeature.isEnabled) {
                val videoPreviewFeature: PlaybackTrickplayFeature = videoPreviewAssetFeature.videoPreviewFeature
                val uiHandler = Handler(Looper.getMainLooper())
                uiHandler.post(TrickplayPluginRunnable(videoPreviewFeature, presentation))
            }
        }
        val volumeFeature = impl._volumeFeature
        // Every player type hands its experience controller to the volume feature, not only the
        // SDK player.
        volumeFeature.innerPlaybackExperienceController = presentation.player.playbackExperienceController
        val debugDialogFeature = impl.debugDialogFeature
        Preconditions.checkNotNull(presentation, "videoPresentation")
        debugDialogFeature.mDiagnosticsController = presentation.diagnosticsController
        // The debug dispatch and playback-start listener are set up only when diagnostics are
        // enabled and debug options are on.
        if (debugDialogFeature.mDiagnosticsController.isEnabled() && debugDialogFeature.mEnableDebugOptions) {
            val videoPlayer = presentation.player
            debugDialogFeature.mPlaybackExperienceController = videoPlayer.playbackExperienceController
            // This dispatch is separate from the subtitle feature's, though both use the "Main"
            // context on the same player.
            debugDialogFeature.mPlaybackEventDispatch = PlaybackEventDispatchFactory().createAndAttachDispatch(
                videoPlayer, PlaybackControllerContext("Main")
            )
            debugDialogFeature.mPlaybackEventDispatch.initialize()
            debugDialogFeature.mPlaybackEventDispatch.mStateEventListenerProxy
                .addListener(debugDialogFeature.mPlaybackStartListener)
        }
        val playlistFeature = impl.playlistFeature
        // Playlist changes are made while holding the playlist mutex.
        synchronized(playlistFeature.playlistMutex) {
            val currentContent: ContentConfig? = playlistFeature.player.currentContent
            // With no current content the playlist is left as it is.
            if (currentContent != null) {
                // Clear the playlist if user switches content from playlist to Live content
                if (currentContent.videoType.isLive) {
                    // Switching to live content empties the playlist.
                    playlistFeature.clear()
                } else if (currentContent != playlistFeature.currentItem) {
                    // Content outside the playlist replaces the whole playlist
                    if (!playlistFeature.playlistItems.contains(currentContent)) {
                        // Clear current playlist
                        playlistFeature.playlistItems.clear()
                        // Each cached tracker is cleared with false before the replaced playlist
                        // is announced.
                        for ((_, value) in playlistFeature.cachedPresentationToTrackerMap) {
                            value.clear(false)
                        }
                        // For playlist [A, B] and prepared content D, the playlist becomes [D], a
                        // PlaylistChange is sent and D becomes current at index 0.
                        playlistFeature.playlistItems.add(currentContent)
                        playlistFeature.onPlaylistEvent(
                            PlaylistEvent.PlaylistChange(playlistFeature.playlist),
                            playlistFeature.playlistChangeEventListenerSet,
                            playlistFeature.playlistChangeOneTimeEventListenerSet
                        )
                    }
                    // Content already in the playlist only moves the current position; for [A, B,
                    // C] with C prepared, index 2 is used and no PlaylistChange is sent.
                    val index = playlistFeature.playlistItems.indexOf(currentContent)
                    playlistFeature.updateCurrentContent(index, currentContent)
                }
            }
        }
        val videoRenderingSettings = impl.videoRenderingSettings
        val parentView: ViewGroup? = videoRenderingSettings.parentView
        // Subtitle views and the debug button are set up only when the rendering settings name a
        // parent view.
        if (parentView != null) {
            val feature: StreamFeatureImpl = impl._streamFeature
            val timedTextStreamGroup: TimedTextStreamGroupImpl? = feature.timedTextStreamGroup
            if (timedTextStreamGroup != null) {
                val timedTextParentViewTask: Runnable =
                    InitializeSubtitleViewsTask(timedTextStreamGroup, parentView)
                // Posted on the same handler as the active-stream task from the SDK branch; when
                // both are posted, the view setup runs after that task on this looper.
                val handler: Handler = timedTextStreamGroup.mainThreadHandler
                handler.post(timedTextParentViewTask)
            }
            val parentDebugDialogFeature = impl.debugDialogFeature
            Preconditions.checkNotNull(parentView, "parentView")
            val context: Context? = parentView.context
            if (context != null) {
                // The debug button needs diagnostics to be present and enabled, and debug options
                // to be on.
                if (parentDebugDialogFeature.mDiagnosticsController != null && parentDebugDialogFeature.mDiagnosticsController.isEnabled && parentDebugDialogFeature.mEnableDebugOptions) {
                    parentDebugDialogFeature.mContext = parentView.context
                    parentDebugDialogFeature.mDebugDialogButton = parentView.findViewById(R.id.avod_sdk_debug_button)
                    // An existing view with the debug button id is reused; a new button is built
                    // only when none is found.
                    if (parentDebugDialogFeature.mDebugDialogButton == null) {
                        // The new button wraps its content and sits in the top-right corner, with
                        // the configured margin from the top and right edges and the small spacing
                        // dimension as padding.
                        val layoutParams = RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                        )
                        val debugDialogButtonMargin = parentView.resources
                            .getDimensionPixelSize(R.dimen.avod_debug_button_margins)
                        layoutParams.topMargin = debugDialogButtonMargin
                        layoutParams.rightMargin = debugDialogButtonMargin
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                        val iconPadding = parentView.resources
                            .getDimensionPixelSize(R.dimen.avod_spacing_xxsmall)
                        parentDebugDialogFeature.mDebugDialogButton = ImageButton(parentDebugDialogFeature.mContext).apply {
                            setLayoutParams(layoutParams)
                            setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
                            setBackgroundResource(R.drawable.diagnostics_default)
                        }
                        // The button is created here, but the work with the parent view is posted
                        // to the debug feature's handler.
                        parentDebugDialogFeature.mHandler.post(
                            AddDebugButtonRunnable(
                                parentDebugDialogFeature, parentView
                            )
                        )
                    }
                }
            }
        }
        // Timeline listeners hear the new timeline before the Ready content state is sent; each
        // event goes to both the persistent and the one-time listener sets.
        impl.onPlayerEvent(
            PlayerEvent.TimelineChange(impl.currentTimeline),
            impl.playbackTimelineChangeEventListenerSet,
            impl.playbackTimelineChangeOneTimeEventListenerSet
        )
        impl.onPlayerEvent(
            PlayerEvent.ContentStateChange(
                ContentState.Ready
            ),
            impl.playbackContentStateChangeEventListenerSet,
            impl.playbackContentStateChangeOneTimeEventListenerSet
        )
    }
}
