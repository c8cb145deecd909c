/*
 * Builds a live-stream video presentation on the Sye client library, or returns null so the caller
 * can use another player. The constructor captures its collaborators and several process-wide
 * singletons once. Each newVideoPresentation call turns the vended Sye CDN list into a
 * SyeDomainVendingMachine and creates one Sye player against that machine's current domain. It
 * then wires one PlaybackListenerProxy, one PlaybackEventTransport bus and one single-thread
 * executor into every listener, controller, reporter and tracker it builds. Order matters: the
 * retry handler must exist before the player, and gets the player afterwards, while the lifecycle
 * handler gets the presentation only at the end.
 */
package com.amazon.avod.playback.sye

import android.content.Context
import android.os.Build

import com.amazon.atvplaybackresource.AuditPing
import com.amazon.atvplaybackresource.SyeCdn
import com.amazon.avod.content.urlvending.TimeShiftPolicy
import com.amazon.avod.event.PlaybackEventTransport
import com.amazon.avod.media.diagnostics.DiagnosticsController
import com.amazon.avod.media.diagnostics.internal.DisabledDiagnosticsController
import com.amazon.avod.media.framework.MediaSystemSharedContext
import com.amazon.avod.media.framework.MediaSystemSharedDependencies
import com.amazon.avod.media.playback.ContentType
import com.amazon.avod.media.playback.UserWatchSessionIdManager
import com.amazon.avod.media.playback.VideoOptions
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler
import com.amazon.avod.media.playback.VideoPresentation
import com.amazon.avod.media.playback.VideoPresentationFactory
import com.amazon.avod.media.playback.VideoSpecification
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy
import com.amazon.avod.media.playback.reporting.EventReporterFactory
import com.amazon.avod.media.playback.reporting.aloysius.SyeAloysiusReporters
import com.amazon.avod.media.playback.support.MediaCodecDeviceCapabilityDetector
import com.amazon.avod.media.playback.util.LiveLookbackMetadata
import com.amazon.avod.mobileads.AdvertisingIdCollector
import com.amazon.avod.playback.capability.DeviceIdentity
import com.amazon.avod.playback.config.EventAdapterConfig
import com.amazon.avod.playback.config.PlaybackDebugOverride
import com.amazon.avod.playback.drm.DrmScheme
import com.amazon.avod.playback.renderer.RendererSchemeType
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticsConfig
import com.amazon.avod.playback.sye.diagnostics.SyeDiagnosticsController
import com.amazon.avod.playback.sye.listeners.AudioTracksHolder
import com.amazon.avod.playback.sye.listeners.NotificationHandler
import com.amazon.avod.playback.sye.listeners.SubtitleTracksHolder
import com.amazon.avod.playback.sye.listeners.SyeErrorRetryHandler
import com.amazon.avod.playback.sye.listeners.SyeErrorTerminationHandler
import com.amazon.avod.playback.sye.listeners.SyeEventForwarder
import com.amazon.avod.playback.sye.listeners.SyeTimelineHolder
import com.amazon.avod.playback.sye.statistics.AloysiusMetricsListener
import com.amazon.avod.playback.sye.statistics.MetricsNotifier
import com.amazon.avod.playback.sye.statistics.sonar.SonarSyeEventAdapter
import com.amazon.avod.playback.sye.trickplay.NoOpTrickplayManager
import com.amazon.avod.playback.sye.trickplay.SyeTrickplayConfig
import com.amazon.avod.playback.sye.trickplay.SyeTrickplayManager
import com.amazon.avod.playback.sye.trickplay.TrickplayManager
import com.amazon.avod.threading.ScheduledExecutorBuilder
import com.amazon.avod.util.CurrentActivityTracker
import com.amazon.avod.util.DLog
import com.amazon.avod.util.SyeConfig
import com.google.common.base.Optional
import com.google.common.base.Preconditions
import com.google.common.collect.ImmutableList
import com.valvovik.sye.syeClient.SyeAPI
import com.valvovik.sye.syeClient.SyeAPIConfig
import com.valvovik.sye.syeClient.SyeDomain
import com.valvovik.sye.syeClient.SyePlayerConfig
import com.valvovik.sye.syeClient.SyeSystem
import com.valvovik.sye.syeClient.closedCaptions.CCType
import com.valvovik.sye.syeClient.playerListeners.IAudioTrackListener
import com.valvovik.sye.syeClient.playerListeners.IEgressInfoListener
import com.valvovik.sye.syeClient.playerListeners.IErrorListener
import com.valvovik.sye.syeClient.playerListeners.IStateChangeListener
import com.valvovik.sye.syeClient.playerListeners.IStatusListener
import com.valvovik.sye.syeClient.playerListeners.ITeardownListener
import com.valvovik.sye.syeClient.playerListeners.ITimelineListener
import com.valvovik.sye.syeClient.playerListeners.IVideoTrackListener
import com.valvovik.sye.syeClient.video.ISyeVideoLimitations
import com.valvovik.sye.syeClient.video.SyeVideoLimitations

import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * A [VideoPresentationFactory] that creates [VideoPresentation]s backed by the Sye player.
 */
class SyeVideoPresentationFactory(
    aloysiusReporterFactory: SyeAloysiusReporters.Factory,
    context: Context,
    qosReporterFactory: EventReporterFactory,
    advertisingIdCollector: AdvertisingIdCollector,
    sharedContext: MediaSystemSharedContext
) : VideoPresentationFactory {

    @JvmField val mAloysiusReporterFactory: SyeAloysiusReporters.Factory
    @JvmField val mContext: Context
    /**
     * Gives the current activity through a weak reference. newVideoPresentation needs a live
     * activity because SyeAPI.createPlayer takes it.
     */
    @JvmField val mTracker: CurrentActivityTracker
    @JvmField val mDiagnosticsConfig: DiagnosticsConfig
    @JvmField val mQosReporterFactory: EventReporterFactory
    @JvmField val mAdvertisingIdCollector: AdvertisingIdCollector
    @JvmField val mSharedContext: MediaSystemSharedContext
    /**
     * A new SyeAPIConfig is made per factory, but it is only used if this factory performs the one
     * guarded SyeAPI.setup in the process.
     */
    @JvmField val mSyeAPIConfig : SyeAPIConfig
    @JvmField val mDeviceIdentity : DeviceIdentity
    @JvmField val mSyeTrickplayConfig : SyeTrickplayConfig
    /**
     * Supplies the watch session id for a title, which keys the standalone QoS reporter.
     */
    @JvmField val mUserWatchSessionIdManager : UserWatchSessionIdManager

    companion object {
        /**
         * All four flags are false here and all true in the seek-enabled policy.
         * newVideoPresentation chooses between them from the live lookback window.
         */
        @JvmField val NO_TIME_SHIFT_POLICY = TimeShiftPolicy(false, false, false, false)
        @JvmField val SEEK_ENABLED_TIME_SHIFT_POLICY =
            TimeShiftPolicy(true, true, true, true)
    }

    /**
     * Reads the process-wide singletons at construction, so a factory keeps whichever instances
     * existed then. checkNotNull throws NullPointerException with the given message on null, so
     * the constructor fails rather than leaving a field null.
     */
    init {
        val currentActivityTracker = CurrentActivityTracker.mInstance
        val diagnosticsConfig = DiagnosticsConfig.SingletonHolder.INSTANCE
        val syeApiConfig = SyeAPIConfig()
        val deviceIdentity = MediaSystemSharedDependencies.SingletonHolder.sInstance.deviceIdentity
        val syeTrickplayConfig = SyeTrickplayConfig.SingletonHolder.INSTANCE
        val userWatchSessionIdManager = UserWatchSessionIdManager.SingletonHolder.sInstance

        this.mAloysiusReporterFactory = Preconditions.checkNotNull(
            aloysiusReporterFactory,
            "reporterFactory"
        )
        this.mContext = Preconditions.checkNotNull(context, "context")
        this.mTracker = Preconditions.checkNotNull(currentActivityTracker, "tracker")
        this.mDiagnosticsConfig =
            Preconditions.checkNotNull(diagnosticsConfig, "diagnosticsConfig")
        this.mQosReporterFactory =
            Preconditions.checkNotNull(qosReporterFactory, "qosReporterFactory")
        this.mAdvertisingIdCollector =
            Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollector")
        this.mSharedContext =
            Preconditions.checkNotNull(sharedContext, "sharedContext")
        this.mSyeAPIConfig = Preconditions.checkNotNull(syeApiConfig, "syeAPIConfig")
        this.mDeviceIdentity = Preconditions.checkNotNull(deviceIdentity, "deviceIdentity")
        this.mSyeTrickplayConfig = Preconditions.checkNotNull(syeTrickplayConfig, "syeTrickplayConfig")
        this.mUserWatchSessionIdManager = Preconditions.checkNotNull(userWatchSessionIdManager, "userWatchSessionIdManager")
    }

    /**
     * Creates a new presentation for the specified [VideoSpecification].
     * If this Presentation Factory cannot create a presentation for the given specification, it returns null.
     * This happens when the video is not a live stream, has no vended Sye CDNs, no playback activity is
     * available, or a third-party device runs below API level 24.
     * @param videoSpecification the [VideoSpecification] for the requested playback.
     * @param file not used by this factory.
     * @param videoOptions the options to use for the video playback.
     *
     * @return an instance of [VideoPresentation] that will be used for playing back the video, or null if the Sye Player
     * cannot be used for this playback.
     */
    override fun newVideoPresentation(
        videoSpecification: VideoSpecification,
        file: File?,
        videoOptions: VideoOptions
    ): VideoPresentation? {
        if (!videoSpecification.isLiveStream) {
            // currently only handle LiveStream with sye
            return null
        }

        // Wait until the device identity is initialized
        mDeviceIdentity.waitOnInitialized()

        // isThirdParty is only read after the blocking wait above, so this check must stay below
        // it. First-party devices skip the API level test entirely.
        if (mDeviceIdentity.isThirdParty && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return null
        }

        // A null mSyeUrls and an empty CDN list both return null here, through the safe call and
        // orEmpty. The later `!!` on mSyeUrls depends on this guard.
        val cdns = videoSpecification.mSyeUrls?.listOfCdns.orEmpty()
        if (cdns.isEmpty()) {
            return null
        }
        // The tracker holds the activity weakly, so get() yields null once the activity is gone.
        // Optional carries that case to the else branch, which logs and falls through to return
        // null.
        val activityWeakRef = mTracker.mCurrentActivity
        val activity = Optional.fromNullable(
            activityWeakRef.get()
        )
        if (activity.isPresent) {
            // The application context outlives any single activity, which matches the
            // once-per-process setup below.
            val playerContext = mContext.applicationContext
            // Set up the Sye API only once per process
            synchronized(SyeInitializer::class.java) {
                if (!SyeInitializer.mHasInitialized) {
                    SyeAPI.setup(playerContext, mSyeAPIConfig)
                    SyeInitializer.mHasInitialized = true
                }
            }
            val playbackActivity = activity.get()

            // Build one Sye domain holder per vended CDN
            val dateFormat: SimpleDateFormat = SyeDomainVendingMachine.dateFormat
            // The formatter is shared with SyeDomainVendingMachine and is switched to UTC before
            // parsing, so startTime is read as UTC whatever the device time zone.
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val syeResponse = videoSpecification.mSyeUrls!!
            val vendedCdns = videoSpecification.mSyeUrls?.listOfCdns.orEmpty()
            // checkArgument throws IllegalArgumentException on an empty list. The early return
            // above already handles that case for the same field.
            Preconditions.checkArgument(vendedCdns.isNotEmpty(), "Must be at least one Sye CDN")
            val playbackDebugOverride = PlaybackDebugOverride.Holder.INSTANCE
            val liveLookbackMetadata: LiveLookbackMetadata = videoSpecification.mLiveLookbackMetadata
            val startTime = syeResponse.startTime
            // -1 marks a start time that is absent or unparsable and is passed unchanged to every
            // holder. For example, a null startTime or one the pattern rejects leaves -1, while an
            // accepted string gives epoch milliseconds.
            var startTimeMillis = -1L
            if (startTime != null) {
                try {
                    // parse throws ParseException when the text does not match the pattern. The
                    // catch below only logs it and keeps the -1 default.
                    val date: Date = dateFormat.parse(startTime)!!
                    startTimeMillis = date.time
                } catch (e: ParseException) {
                    DLog.warnf("Failed to parse start time: %s, falling back to default", startTime)
                }
            }
            // The vended duration is in seconds; for example, 7200 becomes 7,200,000 ms. Every
            // holder gets this value and the same startTimeMillis.
            val durationMillis = TimeUnit.SECONDS.toMillis(syeResponse.duration.toLong())
            // Each vended CDN becomes one holder, in response order. A null required field throws
            // NullPointerException and aborts the whole call instead of skipping that CDN.
            val domainHolders = vendedCdns.map { cdn: SyeCdn ->
                Preconditions.checkNotNull(cdn.frontendUrl, "frontendUrl")
                Preconditions.checkNotNull(cdn.token, "cdn")
                Preconditions.checkNotNull(cdn.cdnName, "cdnName")
                Preconditions.checkNotNull(cdn.channelId, "channelId")
                Preconditions.checkNotNull(cdn.urlSetId, "urlSetId")
                val cdnSyeConfig = SyeConfig.SingletonHolder.INSTANCE
                // With the config flag on, every holder gets the same configured frontend URL and
                // channel id but keeps its own cdnName, token and urlSetId. With the flag off,
                // each CDN's own values are used.
                val useCloudFrontUrl: Boolean = cdnSyeConfig.mUseStaticCloudFrontUrl.value
                val frontendUrl =
                    if (useCloudFrontUrl) cdnSyeConfig.mStaticCloudFrontUrl.value else cdn.frontendUrl
                val syeDomain = SyeDomain(frontendUrl, cdn.cdnName)
                val channelId =
                    if (useCloudFrontUrl) cdnSyeConfig.mStaticCloudFrontChannelId.value else cdn.channelId
                SyeDomainHolder(
                    syeDomain,
                    cdn.token,
                    channelId,
                    cdn.urlSetId,
                    liveLookbackMetadata,
                    startTimeMillis,
                    durationMillis
                )
            }
            for (domainHolder in domainHolders) {
                DLog.logf(
                    "SyeDomainVendingMachine initializing with %s, %s",
                    domainHolder.syeDomain.baseUrl,
                    domainHolder.syeDomain.name
                )
            }
            // This one instance is given to the retry handler, forwarder, controller, player,
            // trickplay, metrics listener and diagnostics, so they all share one domain list.
            val syeDomainVendingMachine = SyeDomainVendingMachine(domainHolders)

            //Initialize the player controller
            val lifeCycle = VideoPlayerLifecyleEventHandler()
            // The standalone reporter is keyed by the watch session id that the manager returns
            // for this title id.
            val reporter = mQosReporterFactory.newStandaloneEventReporter(
                mUserWatchSessionIdManager.getOrCreate(videoSpecification.mTitleId)
            )
            val executorBuilder =
                ScheduledExecutorBuilder.newBuilderFor(this, "SyeScheduledExecutor")
            // With a pool of one thread, the executor's tasks run one at a time. The retry
            // handler, forwarder, metrics notifier and presentation all share it.
            executorBuilder.withFixedThreadPoolSize(1)
            val executor = executorBuilder.build()

            // One bus per presentation. Reporters, error handlers, forwarder, audit ping tracker,
            // metrics listener and Sonar adapter all use it.
            val contentEventBus = PlaybackEventTransport()
            val config = SyePlayerConfig()

            //player config
            val syeConfig: SyeConfig = SyeConfig.SingletonHolder.INSTANCE
            // Each setting is copied from the config as a value when the player config is built.
            config.continuePlaybackInBackground = syeConfig.mContinuePlayInBackground.value
            config.dynamicAudioLatencyCompensation =
                syeConfig.mDynamicAudioLatencyCompensation.value
            config.smoothFrameRendering = syeConfig.mSmoothFrameRendering.value
            config.renderLatencyCompensation = syeConfig.mRenderLatencyCompensation.value
            config.playingStallThresholdMillis = syeConfig.getPlayingStallThresholdMillis()
            config.stallPlayingThresholdMillis = syeConfig.getStallPlayingThresholdMillis()
            config.enableVideoRenderV2 = syeConfig.mEnableVideoRendererV2.value
            config.deferAudioVideoStreamChangeCallbacks = syeConfig.mDeferAudioVideoStreamChangeCallbacks.value
            // Start with the vending machine's current domain
            val initialDomainHolder = syeDomainVendingMachine.currentSyeDomain()
            val initialSyeSystem = SyeSystem(initialDomainHolder.syeDomain, initialDomainHolder.token)
            DLog.logf(
                "Initial SyeDomain %s, %s",
                initialDomainHolder.syeDomain.baseUrl,
                initialDomainHolder.syeDomain.name
            )
            /*
                SyeAPI.createPlayer needs a listener at creation time, so the SyeErrorRetryHandler is built
                against the PlaybackListenerProxy first and is given the created player afterwards.
            */


            val playerListenerProxy = PlaybackListenerProxy()
            // The initial domain's consumption id labels both the media event reporters and the
            // audit ping tracker for this presentation.
            val initialConsumptionId = syeDomainVendingMachine.currentSyeDomain().consumptionId
            val mediaEventReporters = mAloysiusReporterFactory.create(contentEventBus, initialConsumptionId)
            // The termination handler and the timeline holder are built first because the retry
            // handler takes both as constructor arguments.
            val errorTerminationListener = SyeErrorTerminationHandler(playerListenerProxy, contentEventBus, syeConfig)
            val syePlayerListener = SyeTimelineHolder(
                playerListenerProxy,
                syeConfig
            )
            val syeErrorRetryHandler = SyeErrorRetryHandler(
                executor,
                playerListenerProxy,
                contentEventBus,
                syeDomainVendingMachine,
                mediaEventReporters,
                syeConfig,
                errorTerminationListener,
                syePlayerListener
            )
            // The retry handler is the creation-time listener. Its mSyePlayer is assigned further
            // down, after the video limitations are applied.
            val syePlayer =
                SyeAPI.createPlayer(initialSyeSystem, config, playbackActivity, syeErrorRetryHandler)
            // Use NTSC closed captions
            syePlayer.setSelectedCCType(CCType.NTSCC)
            // The retry handler is also registered for state changes. The cast selects the
            // IStateChangeListener overload of addListener.
            syePlayer.addListener(syeErrorRetryHandler as IStateChangeListener)

            //Set the global video limitation
            val videoLimitations: ISyeVideoLimitations = SyeVideoLimitations()

            //Only set the bitrate limitation if vended by PRS, otherwise, use default
            if (videoSpecification.mSyeUrls != null && videoSpecification.mSyeUrls.maxBitrateBps.isPresent) {
                // toInt keeps the low 32 bits of the vended Long. A zero or negative result leaves
                // the library's default bitrate limit in place.
                val maxBitrate = videoSpecification.mSyeUrls.maxBitrateBps.get().toInt()
                if (maxBitrate > 0) {
                    DLog.logf("Setting SyePlayer max bitrate to %d based on vended maxBitrateBps", maxBitrate)
                    videoLimitations.maxBitrate = maxBitrate
                }
            }

            /*
             * Cap the max height at the vended maxResolutionHeight (if any) and the configured
             * max HFR display height.
             */
            Preconditions.checkNotNull(videoSpecification, "spec")
            // A missing or non-positive vended height falls back to Integer.MAX_VALUE, which
            // leaves the configured HFR height as the only cap.
            Preconditions.checkNotNull(syeConfig, "SyeConfig")
            val requestedMaxResolution: Int
            if (videoSpecification.mSyeUrls != null && videoSpecification.mSyeUrls.maxResolutionHeight.isPresent
                && videoSpecification.mSyeUrls.maxResolutionHeight.get().toInt() > 0) {
                requestedMaxResolution = videoSpecification.mSyeUrls.maxResolutionHeight.get().toInt()
                DLog.logf("Getting SyePlayer max resolution height to %d from PRS", requestedMaxResolution)
            } else {
                requestedMaxResolution = Integer.MAX_VALUE
            }

            // For example, a vended height of 2160 with maxHFRDisplayHeight 1080 gives 1080. With
            // no vended height, MAX_VALUE yields the configured 1080.
            val maxResolution: Int = Math.min(requestedMaxResolution, syeConfig.maxHFRDisplayHeight)
            DLog.logf("Setting SyePlayer max height to %d based on PRS and configuration", maxResolution)

            videoLimitations.maxHeight = maxResolution
            // This same limitations object is later given to MetricsNotifier.
            SyeAPI.setVideoLimitations(videoLimitations)

            syeErrorRetryHandler.mSyePlayer = syePlayer
            val audioTracksHolder = AudioTracksHolder()
            syePlayer.addListener(audioTracksHolder)
            val subtitleTracksHolder = SubtitleTracksHolder()
            syePlayer.addListener(subtitleTracksHolder)
            // SyeTimelineHolder implements several listener interfaces, so each cast picks one
            // addListener overload. Registering it twice subscribes it to timeline and state
            // callbacks separately.
            syePlayer.addListener(syePlayerListener as ITimelineListener)
            syePlayer.addListener(syePlayerListener as IStateChangeListener)
            // Forwards Sye player events
            val internalPlayerListener = SyeEventForwarder(
                syePlayer,
                playerListenerProxy,
                contentEventBus,
                syePlayerListener,
                syeDomainVendingMachine,
                executor,
                syeConfig,
                mediaEventReporters,
                videoSpecification,
                errorTerminationListener
            )
            // One registration per interface, each cast choosing the matching overload, so the
            // forwarder receives all seven kinds of callback. Leaving one out drops that kind of
            // callback.
            syePlayer.addListener(internalPlayerListener as IStateChangeListener)
            syePlayer.addListener(internalPlayerListener as IVideoTrackListener)
            syePlayer.addListener(internalPlayerListener as IAudioTrackListener)
            syePlayer.addListener(internalPlayerListener as ITeardownListener)
            syePlayer.addListener(internalPlayerListener as IErrorListener)
            syePlayer.addListener(internalPlayerListener as IEgressInfoListener)
            syePlayer.addListener(internalPlayerListener as IStatusListener)
            val notificationHandler = NotificationHandler(
                playerListenerProxy,
                videoSpecification.mVCID,
                EventAdapterConfig.SingletonHolder.INSTANCE
            )
            // The notification handler is tied to this video's VCID and forwards to the shared
            // listener proxy.
            syePlayer.addListener(notificationHandler)

            // Expose the listeners to the QA trigger
            val qaTriggerSyePlayer = QATriggerSyePlayer.SingletonHolder.INSTANCE
            // The singleton keeps the listeners of the most recently created presentation. Each
            // call replaces the previous references.
            qaTriggerSyePlayer.mSyeEventForwarder = internalPlayerListener
            qaTriggerSyePlayer.mSyeErrorRetryHandler = syeErrorRetryHandler
            qaTriggerSyePlayer.mNotificationHandler = notificationHandler
            val aloysiusReporterHolder = AloysiusReporterHolder()
            // Capability detection gets a no-op DRM framework, consistent with the DrmScheme.NONE
            // reported to the device reporter below.
            val deviceCapabilityDetector = MediaCodecDeviceCapabilityDetector(mSharedContext, SyeNoOpDrmFramework())
            // Any nonzero legacy lookback, including a negative one, enables seeking; exactly 0
            // gives NO_TIME_SHIFT_POLICY. Every holder got the same liveLookbackMetadata, so
            // reading the initial domain's copy is enough.
            val timeShiftPolicy =
                if (initialDomainHolder.liveLookbackMetadata.mLegacyLiveLookbackMillis != 0L) SEEK_ENABLED_TIME_SHIFT_POLICY else NO_TIME_SHIFT_POLICY
            // The controller and the player share this one view holder.
            val syeViewHolder = SyeViewHolder()
            val playerController = SyePlaybackExperienceController(
                syePlayer,
                syeDomainVendingMachine,
                aloysiusReporterHolder,
                deviceCapabilityDetector,
                audioTracksHolder,
                syeViewHolder,
                syePlayerListener,
                timeShiftPolicy,
                syeConfig)

            // Audit ping tracking
            val auditPingUrls: ImmutableList<AuditPing> = videoSpecification.auditPingUrls
            // The audit ping tracker reads the same reporter holder, which is still empty at this
            // point.
            val syeMarkerEventTracking = SyeAuditPingTracker(
                auditPingUrls,
                initialConsumptionId,
                aloysiusReporterHolder,
                contentEventBus,
                mAdvertisingIdCollector
            )
            // The tracker registers itself as a handler on the transport it holds, so it receives
            // bus events from here on.
            syeMarkerEventTracking.mPlaybackEventTransport.registerEventBusHandler(syeMarkerEventTracking)


            // Trickplay
            val trickplayManager: TrickplayManager = if (mSyeTrickplayConfig.mIsSyeTrickplayEnabled.value) SyeTrickplayManager(activity.get(), syePlayer, syeDomainVendingMachine) else NoOpTrickplayManager()

            // The player receives the forwarder as well as the proxy, controller, tracker and
            // trickplay manager built above.
            val player = SyeVideoPlayer(playerListenerProxy,
                playbackActivity,
                syePlayer,
                syePlayerListener,
                syeViewHolder,
                playerController,
                aloysiusReporterHolder,
                syeDomainVendingMachine,
                syeConfig,
                syeMarkerEventTracking,
                trickplayManager,
                timeShiftPolicy,
                internalPlayerListener)

            // The lifecycle handler listens to the player. Its presentation reference is filled in
            // only after the presentation exists.
            player.addListener(lifeCycle)
            // The controller, tracker and player were all handed this holder while it was empty.
            // They see the reporters only from this assignment on.
            aloysiusReporterHolder.mMediaEventReporters = Preconditions.checkNotNull(mediaEventReporters, "mediaEventReporters")
            // initialize needs the finished player and controller, so it must run after both are
            // built. The live flag comes from the content type, not from isLiveStream.
            mediaEventReporters.initialize(
                player,
                playerController,
                ContentType.isLive(videoSpecification.mContentType)
            )

            mediaEventReporters.aloysiusDeviceReporter
                .reportDeviceEventIfRendererChanged(RendererSchemeType.SYE, DrmScheme.NONE)

            // The notifier is registered as a player listener and fans metrics out to the
            // Aloysius, Sonar and diagnostics listeners added below.
            val metricsNotifier = MetricsNotifier(syePlayer, executor, syeConfig, videoLimitations)
            syePlayer.addListener(metricsNotifier)
            metricsNotifier.addListener(AloysiusMetricsListener(contentEventBus, syeDomainVendingMachine))

            // Sonar reporting, registered on the event bus only when enabled for Sye
            val sonarSyeEventAdapter: SonarSyeEventAdapter = player.mSonarSyeEventAdapter
            // Both flags are refreshed from config on every call. The bus registration runs only
            // while mIsInitialized is false, so an adapter already initialized stays bound to its
            // earlier bus and specification.
            sonarSyeEventAdapter.mIsEnabled = sonarSyeEventAdapter.mSonarConfig.isSonarSdkEnabled()
            sonarSyeEventAdapter.mIsEnabledOnSye = sonarSyeEventAdapter.mSonarConfig.isSonarEnabledOnSye()
            if (sonarSyeEventAdapter.mIsEnabled && sonarSyeEventAdapter.mIsEnabledOnSye
                && !sonarSyeEventAdapter.mIsInitialized) {
                sonarSyeEventAdapter.mEventBus = Preconditions.checkNotNull(contentEventBus, "contentEventBus")
                sonarSyeEventAdapter.mVideoSpecification =
                    Preconditions.checkNotNull(videoSpecification, "videoSpecification")
                sonarSyeEventAdapter.mEventBus.registerEventBusHandler(sonarSyeEventAdapter)
                sonarSyeEventAdapter.mIsInitialized = true
            }
            // The adapter is added as a metrics listener even when the enabling flags are false.
            metricsNotifier.addListener(sonarSyeEventAdapter)

            // When the diagnostics view is available, apply subscribes the new controller to
            // metrics before it is returned. Otherwise a disabled controller fills the slot.
            val diagnosticsController: DiagnosticsController =
                if (mDiagnosticsConfig.isDiagnosticsViewAvailable) {
                    SyeDiagnosticsController(mContext, syeDomainVendingMachine).apply {
                        metricsNotifier.addListener(this)
                    }
                } else {
                    DisabledDiagnosticsController()
                }

            // The presentation receives the same single-thread executor used by the player's
            // listeners.
            val presentation = SyeVideoPresentation(
                videoSpecification,
                videoOptions,
                player,
                reporter,
                lifeCycle,
                diagnosticsController,
                executor
            )
            // This closes the lifecycle loop opened when the handler was added to the player, so
            // its callbacks can reach the presentation.
            lifeCycle.mPresentation = presentation
            return presentation
        } else {
            // A missing activity is logged and then ends in the same null return as the other
            // rejections.
            DLog.warnf("No playback activity found! Cannot create sye player, fallback to normal player")
        }

        return null
    }
}
