/*
 * Builds the video presentation for one registered MIME type. It picks either a
 * playback-session-based path, which wraps an AmazonVideoPlayer in a MultiPlayerVideoPresentation,
 * or a legacy path built around a SmoothStreamingVideoPlayer. Both paths create a playback
 * session, assemble the main player from session resources and the factory's collaborators, and
 * register that player weakly with QAFailoverFeature. Both then build a server-inserted or
 * client-inserted ad state machine, chosen by AdsConfig.isSSAIEnabled(), and initialize the
 * AdEnabledVideoPlayer with the main player, that state machine and a
 * ServerInsertedManifestTimelineManager. The legacy path can instead return a plain
 * SinglePlayerVideoPresentation with no ads when the offer type is missing or blacklisted. Most
 * state is final and set at construction; only mPlayerLifecycleConfig is filled in lazily on the
 * first request.
 */
package com.amazon.avod.playback.session;

import com.amazon.atvplaybackresource.types.EntitlementType;
import com.amazon.avod.content.LiveWindowDuration;
import com.amazon.avod.content.config.PlaybackResourcesV2Config;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdEnabledVideoPlayer;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.AdTransitioner;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.ads.internal.adplaybackstatemachine.AdEnabledPlaybackSharedContext;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlaybackStateMachine;
import com.amazon.avod.media.ads.internal.state.ClientInsertedAdEnabledPlaybackStateMachine;
import com.amazon.avod.media.ads.internal.state.ServerInsertedAdEnabledPlaybackStateMachine;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.diagnostics.DiagnosticsOverlayToggler;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.config.PlaybackZoomConfig;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.media.framework.platform.power.PowerManagementLockFactory;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.playback.SinglePlayerVideoPresentation;
import com.amazon.avod.media.playback.UserWatchSessionIdManager;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationFactoryBase;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.reporting.PlayerHealthReporter;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.service.AVODContentUrlPolicyManager;
import com.amazon.avod.mobileads.AdvertisingIdCollector;
import com.amazon.avod.playback.AutoEvalPlayerPerformanceEvaluator;
import com.amazon.avod.playback.HighFrameRatePlayerPerformanceEvaluator;
import com.amazon.avod.playback.config.DeviceRebootErrorConfig;
import com.amazon.avod.playback.config.PlayerLifecycleConfig;
import com.amazon.avod.playback.config.PlayerRestartConfig;
import com.amazon.avod.playback.smoothstream.ServerInsertedManifestTimelineManager;
import com.amazon.avod.playback.smoothstream.SmoothStreamingVideoPlayer;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticDataCollector;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.qahooks.QAFailoverFeature;
import com.amazon.avod.qahooks.VerificationLogger;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Provider;

/**
 * A VideoPresentationFactoryBase class which generates ad-enabled video presentations.
 */
public class AdEnabledVideoPresentationFactory extends VideoPresentationFactoryBase {
    /**
     * Creates one PlaybackSession per presentation; the session path asks it for a session with
     * true as the first argument, the legacy path with false.
     */
    public final PlaybackSessionFactory mPlaybackSessionFactory;
    /**
     * Supplies the diagnostics controller factory, the power-lock factory and the shared device
     * configuration used to build the main player in both paths.
     */
    public final AmazonVideoPlayerFactory mAmazonVideoPlayerFactory;
    /**
     * Despite the deprecation, both build paths still call get() on this provider once per
     * presentation to obtain the ad player they initialize.
     */
    @Deprecated
    public final Provider<AdEnabledVideoPlayer> mAdEnabledVideoPlayerProvider;
    /**
     * Read only by the legacy path, which calls get() once per ad-enabled presentation and hands
     * the plan factory to its state machine.
     */
    public final Provider<AdPlanFactory> mAdPlanFactoryProvider;
    /**
     * Both paths call get() once per presentation and pass the result to the ad state machine.
     */
    public final Provider<VolumeManager> mVolumeManagerProvider;
    public final AdvertisingIdCollector mAdvertisingIdCollector;
    /**
     * The session path wraps this in a new AdTransitioner per presentation; the legacy path passes
     * it directly to its state machine.
     */
    public final ExecutorService mExecutor;
    public final AdUriProxy mAdUriProxy;
    /**
     * Supplies the offer-type blacklist read by the legacy path; the SSAI switch itself is read
     * through AdsConfig.getInstance() on each request, not through this field.
     */
    public final AdsConfig mAdsConfig;
    /**
     * One toggler instance, created in the constructor, is shared by every state machine this
     * factory builds.
     */
    public final DiagnosticsOverlayToggler mDiagnosticsToggler;
    public final AdEnabledPlaybackStateMachineFactory mAdEnabledPlaybackStateMachineFactory;
    public final SinglePlayerVideoPresentationFactory mSinglePlayerVideoPresentationFactory;
    /**
     * Left non-final and null by the constructor; newVideoPresentation fills it from the config
     * singleton on its first call and reuses it on later calls.
     */
    public PlayerLifecycleConfig mPlayerLifecycleConfig;
    public final MediaSystemSharedDependencies mMediaSystemSharedDependencies;
    public final UserWatchSessionIdManager mUserWatchSessionIdManager;
    public final PlaybackResourcesV2Config mPlaybackResourcesV2Config;

    /**
     * Has no members; the factory creates and keeps one instance, but no code shown here reads it.
     */
    @Deprecated
    public static class SinglePlayerVideoPresentationFactory {
    }

    /**
     * Takes only the collaborators that vary per caller; the rest are resolved from singletons or
     * created here, and every argument must be non-null or construction fails.
     */
    public AdEnabledVideoPresentationFactory(
            @Nonnull final PlaybackSessionFactory playbackSessionFactory,
            @Nonnull final AmazonVideoPlayerFactory amazonVideoPlayerFactory,
            @Nonnull @Deprecated final Provider<AdEnabledVideoPlayer> adEnabledVideoPlayerProvider,
            @Nonnull final Provider<AdPlanFactory> adPlanFactory,
            @Nonnull final Provider<VolumeManager> volumeManager,
            @Nonnull final AdvertisingIdCollector advertisingIdCollector,
            @Nonnull final ExecutorService executor,
            @Nonnull final AdUriProxy adUriProxy) {
        // Registers the single MIME type this factory handles with the base class, which
        // supportsMimeType later consults.
        super(Lists.newArrayList("video/aiv-asin"));

        // These seven collaborators are not parameters: four come from process-wide singleton
        // holders and three are new instances, so every factory shares the same config, dependency
        // and session-id objects.
        final AdsConfig adsConfig = AdsConfig.getInstance();
        final DiagnosticsOverlayToggler diagnosticsOverlayToggler = new DiagnosticsOverlayToggler();
        final AdEnabledPlaybackStateMachineFactory adEnabledPlaybackStateMachineFactory = new AdEnabledPlaybackStateMachineFactory();
        final SinglePlayerVideoPresentationFactory singlePlayerVideoPresentationFactory = new SinglePlayerVideoPresentationFactory();
        final MediaSystemSharedDependencies mediaSystemSharedDependencies = MediaSystemSharedDependencies.SingletonHolder.sInstance;
        final UserWatchSessionIdManager userWatchSessionIdManager = UserWatchSessionIdManager.SingletonHolder.sInstance;
        final PlaybackResourcesV2Config playbackResourcesV2Config = PlaybackResourcesV2Config.SingletonHolder.INSTANCE;

        // Guava's checkNotNull throws NullPointerException carrying the given name, so a missing
        // dependency fails here rather than at the first playback request.
        mPlaybackSessionFactory = Preconditions.checkNotNull(playbackSessionFactory, "playbackSessionFactory");
        mAmazonVideoPlayerFactory = Preconditions.checkNotNull(amazonVideoPlayerFactory, "amazonVideoPlayerFactory");
        mAdEnabledVideoPlayerProvider = Preconditions.checkNotNull(adEnabledVideoPlayerProvider, "adEnabledVideoPlayerProvider");
        mAdPlanFactoryProvider = Preconditions.checkNotNull(adPlanFactory, "adPlanFactoryProvider");
        mVolumeManagerProvider = Preconditions.checkNotNull(volumeManager, "volumeManagerProvider");
        mAdvertisingIdCollector = Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollectorProvider");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mAdUriProxy = Preconditions.checkNotNull(adUriProxy, "adUriProxy");
        mAdsConfig = Preconditions.checkNotNull(adsConfig, "adsConfig");
        mDiagnosticsToggler = Preconditions.checkNotNull(diagnosticsOverlayToggler, "diagnosticsOverlayToggler");
        mAdEnabledPlaybackStateMachineFactory = Preconditions.checkNotNull(adEnabledPlaybackStateMachineFactory, "adEnabledPlaybackStateMachineFactory");
        mSinglePlayerVideoPresentationFactory = Preconditions.checkNotNull(singlePlayerVideoPresentationFactory, "singlePlayerVideoPresentationFactory");
        // Deliberately null so that the lifecycle config singleton is read on the first
        // presentation request rather than during construction.
        mPlayerLifecycleConfig = null;
        mMediaSystemSharedDependencies = Preconditions.checkNotNull(mediaSystemSharedDependencies, "mediaSystemSharedDependencies");
        mUserWatchSessionIdManager = Preconditions.checkNotNull(userWatchSessionIdManager, "userWatchSessionIdManager");
        mPlaybackResourcesV2Config = Preconditions.checkNotNull(playbackResourcesV2Config, "playbackResourcesV2Config");
    }

    /**
     * Returns null for an unsupported MIME type; otherwise delegates to one of the two builders,
     * whose result is returned unchanged.
     */
    @Override
    @Nullable
    public VideoPresentation newVideoPresentation(@Nonnull final VideoSpecification videoSpecification,
                                                  @Nonnull final File videoDownloadFolder,
                                                  @Nonnull final VideoOptions videoOptions) {
        Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        Preconditions.checkNotNull(videoOptions, "videoOptions");

        // The first call caches the singleton in the field; later calls skip this and reuse it, so
        // the config object is resolved once per factory.
        if (mPlayerLifecycleConfig == null) {
            mPlayerLifecycleConfig = PlayerLifecycleConfig.SingletonHolder.INSTANCE;
        }
        final PlayerLifecycleConfig config = mPlayerLifecycleConfig;

        // An unsupported MIME type yields null rather than an exception, and no playback session
        // is created.
        if (!supportsMimeType(videoSpecification.mMimeType)) {
            return null;
        }

        // The SDK player always uses the playback session based presentation
        if (mMediaSystemSharedDependencies.isSDKPlayer() || shouldUseDag(config, videoSpecification)) {
            // Example: on the SDK player the session path is taken even if every DAG flag is off;
            // on other players the flags read by shouldUseDag decide.
            return newPlaybackSessionBasedVideoPresentation(
                    videoSpecification, videoDownloadFolder, videoOptions);
        } else {
            return newLegacyVideoPresentation(videoSpecification, videoDownloadFolder, videoOptions);
        }
    }

    /**
     * Three flags decide: a hard-off switch that overrides everything, a switch for live and rapid
     * recap content, and a general switch for all other content.
     */
    private static boolean shouldUseDag(@Nonnull final PlayerLifecycleConfig config,
                                        @Nonnull final VideoSpecification videoSpecification) {
        Preconditions.checkNotNull(videoSpecification, "videoSpec");
        // Example: with the hard-off flag true this returns false even for live content whose own
        // flag is true.
        if (config.mIsDAGBasedPlaybackEnabledHardOff.getValue()) {
            return false;
        }
        // Live and rapid recap playback have their own switch
        if (videoSpecification.isLiveStream() || videoSpecification.isRapidRecapRequest()) {
            // Example: hard-off false, live flag true and general flag false gives true for a live
            // stream but false for ordinary on-demand content.
            return config.mIsDAGBasedPlaybackEnabledForLive.getValue();
        }
        return config.mIsDAGBasedPlaybackEnabled.getValue();
    }

    /**
     * Thin delegate; all work happens in the manifest-backed-timeline builder below.
     */
    @Nullable
    private VideoPresentation newPlaybackSessionBasedVideoPresentation(@Nonnull final VideoSpecification videoSpecification,
            @Nonnull final File videoDownloadFolder, @Nonnull final VideoOptions videoOptions) {

        return newPlaybackSessionBasedVideoPresentationUsingManifestBackedTimeline(videoSpecification,
                videoDownloadFolder, videoOptions);
    }

    /**
     * Builds the main AmazonVideoPlayer, the shared ad context and the ad state machine, then
     * links them in a specific order: construct the state machine, register it on the session
     * context, initialize the ad player, then initialize the context.
     */
    @Nullable
    private VideoPresentation newPlaybackSessionBasedVideoPresentationUsingManifestBackedTimeline(
            @Nonnull final VideoSpecification videoSpecification, @Nonnull final File videoDownloadFolder,
            @Nonnull final VideoOptions videoOptions) {

        // The true argument is what separates this session from the legacy path's, which passes
        // false to the same factory method.
        final PlaybackSession playbackSession =
                mPlaybackSessionFactory.newPlaybackSession(true, videoOptions, videoSpecification);
        // Resources and context are captured here and reused later by the ad context, the
        // lifecycle handler and the event reporter lookups.
        final PlaybackSessionResources playbackSessionResources = playbackSession.getResources();
        final PlaybackSessionContext playbackSessionContext = playbackSession.getContext();

        Preconditions.checkNotNull(playbackSession, "playbackSession");
        final PlaybackSessionResources playerResources = playbackSession.getResources();
        final AVODContentUrlPolicyManager contentUrlPolicyManager = playerResources.getContentUrlPolicyManager();
        final BaseDrmSystem drmSystem = playerResources.getDrmSystem();
        final PlaybackEventTransport playbackEventTransport = playerResources.getPlaybackEventTransport();
        final PlaybackListenerProxy playbackListenerProxy = new PlaybackListenerProxy();
        // Each presentation gets its own diagnostics controller bound to the data collector of its
        // own session.
        final DiagnosticsController playerDiagnosticsController =
                mAmazonVideoPlayerFactory.mDiagControllerFactory.newController(playerResources.getDataCollector());
        final PowerManagementLockFactory lockFactory = mAmazonVideoPlayerFactory.mLockFactory;
        final SmoothStreamingVideoPresentationEventReporter playerEventReporter = playerResources.getEventReporter();
        // This unqualified TimelineUtils resolves to the playback.session package; the legacy path
        // deliberately uses the smoothstream class of the same name.
        final TimelineUtils timelineUtils = new TimelineUtils();
        final DeviceRebootErrorConfig deviceRebootErrorConfig = DeviceRebootErrorConfig.Holder.INSTANCE;
        final LiveWindowDuration liveWindowDuration = playerResources.getLiveWindowDuration();
        final PlaybackZoomConfig playbackZoomConfig = PlaybackZoomConfig.getInstance();
        final PlayerRestartConfig playerRestartConfig = PlayerRestartConfig.SingletonHolder.INSTANCE;
        final DeviceConfiguration deviceConfiguration = mAmazonVideoPlayerFactory.mSharedContext.getDeviceConfiguration();
        // When the config asks to unify media event reporters the session's combined reporters are
        // used, otherwise only its main reporters.
        final PlaybackMediaEventReporters mediaEventReporters = AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.shouldUnifyMediaEventReporters()
                ? playbackSession.getResources().getMediaEventReporters()
                : playbackSession.getResources().getMediaEventReportersMain();
        // Both performance evaluators are fed the same event transport that the player itself
        // receives.
        final HighFrameRatePlayerPerformanceEvaluator highFrameRateEvaluator =
                new HighFrameRatePlayerPerformanceEvaluator(playerResources.getPlaybackEventTransport());
        final AutoEvalPlayerPerformanceEvaluator autoEvalEvaluator =
                new AutoEvalPlayerPerformanceEvaluator(playerResources.getPlaybackEventTransport());
        final PlaybackPmetMetricReporter pmetMetricReporter = PlaybackPmetMetricReporter.SingletonHolder.INSTANCE;
        final PlayerHealthReporter playerHealthReporter = playbackSession.getResources().getPlayerHealthReporter();

        // Note the argument order: this constructor takes playerRestartConfig before
        // deviceConfiguration, while the legacy SmoothStreamingVideoPlayer takes them the other
        // way round.
        final AmazonVideoPlayer amazonVideoPlayer = new AmazonVideoPlayer(videoSpecification,
                contentUrlPolicyManager,
                drmSystem,
                playbackEventTransport,
                playbackListenerProxy,
                playerDiagnosticsController,
                playbackSession,
                lockFactory,
                playerEventReporter,
                timelineUtils,
                deviceRebootErrorConfig,
                liveWindowDuration,
                playbackZoomConfig,
                playerRestartConfig,
                deviceConfiguration,
                mediaEventReporters,
                highFrameRateEvaluator,
                autoEvalEvaluator,
                pmetMetricReporter,
                playerHealthReporter);

        final QAFailoverFeature qaFailoverFeature = QAFailoverFeature.SingletonHolder.INSTANCE;
        Preconditions.checkNotNull(amazonVideoPlayer, "playbackExperienceController");
        // The QA hook holds only a weak reference, so it does not keep the player alive after the
        // presentation is released, and each new presentation replaces the previous one.
        qaFailoverFeature.mPlaybackExperienceController = new WeakReference<>(amazonVideoPlayer);
        // Built in both ad modes; only the server-inserted state machine takes it as an argument,
        // but the ad player receives it in either mode.
        final ServerInsertedManifestTimelineManager serverInsertedManifestTimelineManager =
                new ServerInsertedManifestTimelineManager(playbackSession.getContext(), amazonVideoPlayer.mEventReporter,
                        videoSpecification.mDuration);

        final AdUriProxy adUriProxy = mAdUriProxy;
        final ExecutorService executor = mExecutor;
        // A new transitioner per presentation, running its work on the factory's shared executor.
        final AdTransitioner adTransitioner = new AdTransitioner(executor);
        final DiagnosticsController diagnosticsController = amazonVideoPlayer.mDiagnosticController;
        final SmoothStreamingVideoPresentationEventReporter eventReporter = playbackSessionResources.getEventReporter();
        final AdsConfig adsConfig = mAdsConfig;

        // The context is built before the state machine exists because the machine needs it; the
        // missing links are supplied later by context.initialize.
        final AdPlaybackStateMachineContext context = new AdEnabledPlaybackSharedContext(
                adUriProxy,
                adTransitioner,
                amazonVideoPlayer,
                diagnosticsController,
                videoSpecification,
                eventReporter,
                playbackSessionContext,
                adsConfig);

        // Fetched from the deprecated provider; whatever instance it returns is wired to this
        // presentation's player and state machine.
        final AdEnabledVideoPlayer adEnabledVideoPlayer = mAdEnabledVideoPlayerProvider.get();
        final VolumeManager volumeManager = mVolumeManagerProvider.get();
        // Fully qualified because the imported AdEnabledPlaybackStateMachine and its subclasses
        // are the legacy path's types from a different package.
        final com.amazon.avod.media.ads.internal.adplaybackstatemachine.AdEnabledPlaybackStateMachine adEnabledPlaybackStateMachine;
        // The SSAI switch is read fresh from the config singleton on every request, so the mode
        // can change between presentations.
        if (AdsConfig.getInstance().isSSAIEnabled()) {
            Preconditions.checkNotNull(mAdvertisingIdCollector, "advertisingIdCollector");
            Preconditions.checkNotNull(context, "context");
            new AdBreakSelector();
            Preconditions.checkNotNull(volumeManager, "volumeManager");
            AdsConfig.getInstance();
            Preconditions.checkNotNull(mDiagnosticsToggler, "diagnosticsToggler");
            Preconditions.checkNotNull(playbackSession, "playbackSession");
            Preconditions.checkNotNull(adEnabledVideoPlayer, "adEnabledVideoPlayer");
            Preconditions.checkNotNull(serverInsertedManifestTimelineManager, "serverInsertedManifestTimelineManager");
            // The server-inserted machine additionally takes the manifest timeline manager; the
            // other five arguments match the client-inserted branch.
            adEnabledPlaybackStateMachine =
                    new com.amazon.avod.media.ads.internal.adplaybackstatemachine.ServerInsertedAdEnabledPlaybackStateMachine(
                            mAdvertisingIdCollector,
                            context,
                            volumeManager,
                            mDiagnosticsToggler,
                            playbackSession,
                            adEnabledVideoPlayer,
                            serverInsertedManifestTimelineManager);
        } else {
            Preconditions.checkNotNull(mAdvertisingIdCollector, "advertisingIdCollector");
            Preconditions.checkNotNull(context, "context");
            new AdBreakSelector();
            Preconditions.checkNotNull(volumeManager, "volumeManager");
            AdsConfig.getInstance();
            Preconditions.checkNotNull(mDiagnosticsToggler, "diagnosticsToggler");
            Preconditions.checkNotNull(playbackSession, "playbackSession");
            Preconditions.checkNotNull(adEnabledVideoPlayer, "adEnabledVideoPlayer");
            // Same arguments as the server-inserted branch except the timeline manager, which the
            // client-inserted machine does not take.
            adEnabledPlaybackStateMachine =
                    new com.amazon.avod.media.ads.internal.adplaybackstatemachine.ClientInsertedAdEnabledPlaybackStateMachine(
                            mAdvertisingIdCollector,
                            context,
                            volumeManager,
                            mDiagnosticsToggler,
                            playbackSession,
                            adEnabledVideoPlayer);
        }

        // Registers the state machine on the session context so that code reaching the session can
        // find the active ad manager.
        playbackSession.getContext().setAdEnabledPlaybackManager(adEnabledPlaybackStateMachine);

        // Gives the ad player the main player, the state machine and the timeline manager; the
        // context is initialized next with the same state machine and ad player.
        adEnabledVideoPlayer.initialize(amazonVideoPlayer, adEnabledPlaybackStateMachine, serverInsertedManifestTimelineManager);
        context.initialize(adEnabledPlaybackStateMachine, adEnabledVideoPlayer);

        final SmoothStreamingVideoPresentationEventReporter amazonVideoPlayerEventReporter = amazonVideoPlayer.mEventReporter;
        final DiagnosticsController amazonVideoPlayerDiagnosticsController = amazonVideoPlayer.mDiagnosticController;
        // This path reuses the lifecycle handler owned by the session resources, whereas the
        // legacy path creates a fresh one.
        final VideoPlayerLifecyleEventHandler playerLifecycleEventHandler = playbackSession.getResources().getVideoPlayerLifecyleEventHandler();
        final VerificationLogger verificationLogger = new VerificationLogger();
        final UserWatchSessionIdManager userWatchSessionIdManager = mUserWatchSessionIdManager;

        // This unqualified MultiPlayerVideoPresentation resolves to the playback.session package,
        // not to the ads.internal class of the same name used by the legacy path.
        return new MultiPlayerVideoPresentation(playbackSession,
                videoSpecification,
                amazonVideoPlayer,
                amazonVideoPlayerEventReporter,
                amazonVideoPlayerDiagnosticsController,
                playerLifecycleEventHandler,
                verificationLogger,
                videoDownloadFolder,
                adEnabledVideoPlayer,
                adEnabledPlaybackStateMachine,
                videoOptions, userWatchSessionIdManager);
    }

    /**
     * Builds a SinglePlayerVideoPresentation around a SmoothStreamingVideoPlayer and returns it as
     * is, or wraps it in an ads.internal MultiPlayerVideoPresentation when the offer type permits
     * ads.
     */
    @Nullable
    private VideoPresentation newLegacyVideoPresentation(@Nonnull final VideoSpecification videoSpecification,
                                                         @Nonnull final File videoDownloadFolder,
                                                         @Nonnull final VideoOptions videoOptions) {
        Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        Preconditions.checkNotNull(videoOptions, "videoOptions");

        // Also returns null for an unsupported MIME type, mirroring the check in
        // newVideoPresentation.
        if (!supportsMimeType(videoSpecification.mMimeType)) {
            return null;
        }

        // Passes false where the session-based path passes true to the same factory method.
        final PlaybackSession playbackSession = mPlaybackSessionFactory.newPlaybackSession(false, videoOptions, videoSpecification);

        Preconditions.checkNotNull(playbackSession, "playbackSession");
        final PlaybackListenerProxy playbackListenerProxy = new PlaybackListenerProxy();
        // Uses the smoothstream TimelineUtils, which is a different class from the one used by the
        // session-based path.
        final com.amazon.avod.playback.smoothstream.TimelineUtils timelineUtils =
                new com.amazon.avod.playback.smoothstream.TimelineUtils();
        final PlaybackSessionResources playbackSessionResources = playbackSession.getResources();
        final DiagnosticDataCollector diagnosticDataCollector = playbackSessionResources.getDataCollector();
        final DiagnosticsController playerDiagnosticsController =
                mAmazonVideoPlayerFactory.mDiagControllerFactory.newController(diagnosticDataCollector);
        final AVODContentUrlPolicyManager contentUrlPolicyManager = playbackSessionResources.getContentUrlPolicyManager();
        final BaseDrmSystem drmSystem = playbackSessionResources.getDrmSystem();
        final PlaybackEventTransport playbackEventTransport = playbackSessionResources.getPlaybackEventTransport();
        final PowerManagementLockFactory lockFactory = mAmazonVideoPlayerFactory.mLockFactory;
        final SmoothStreamingVideoPresentationEventReporter playerEventReporter = playbackSessionResources.getEventReporter();
        final DeviceRebootErrorConfig deviceRebootErrorConfig = DeviceRebootErrorConfig.Holder.INSTANCE;
        final LiveWindowDuration liveWindowDuration = playbackSessionResources.getLiveWindowDuration();
        final PlaybackZoomConfig playbackZoomConfig = PlaybackZoomConfig.getInstance();
        final DeviceConfiguration deviceConfiguration = mAmazonVideoPlayerFactory.mSharedContext.getDeviceConfiguration();
        final PlayerRestartConfig playerRestartConfig = PlayerRestartConfig.SingletonHolder.INSTANCE;
        final PlaybackMediaEventReporters mediaEventReporters = AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.shouldUnifyMediaEventReporters()
                ? playbackSession.getResources().getMediaEventReporters()
                : playbackSession.getResources().getMediaEventReportersMain();
        final HighFrameRatePlayerPerformanceEvaluator highFrameRateEvaluator =
                new HighFrameRatePlayerPerformanceEvaluator(playbackSessionResources.getPlaybackEventTransport());
        final AutoEvalPlayerPerformanceEvaluator autoEvalEvaluator =
                new AutoEvalPlayerPerformanceEvaluator(playbackSessionResources.getPlaybackEventTransport());
        final PlaybackPmetMetricReporter pmetMetricReporter = PlaybackPmetMetricReporter.SingletonHolder.INSTANCE;
        final PlayerHealthReporter playerHealthReporter = playbackSession.getResources().getPlayerHealthReporter();

        // Here deviceConfiguration precedes playerRestartConfig, the reverse of the
        // AmazonVideoPlayer constructor call above.
        final SmoothStreamingVideoPlayer amazonVideoPlayer = new SmoothStreamingVideoPlayer(videoSpecification,
                contentUrlPolicyManager,
                drmSystem,
                playbackEventTransport,
                playbackListenerProxy,
                playerDiagnosticsController,
                playbackSession,
                lockFactory,
                playerEventReporter,
                timelineUtils,
                deviceRebootErrorConfig,
                liveWindowDuration,
                playbackZoomConfig,
                deviceConfiguration,
                playerRestartConfig,
                mediaEventReporters,
                highFrameRateEvaluator,
                autoEvalEvaluator,
                pmetMetricReporter,
                playerHealthReporter);
        final QAFailoverFeature qaFailoverFeature = QAFailoverFeature.SingletonHolder.INSTANCE;
        Preconditions.checkNotNull(amazonVideoPlayer, "playbackExperienceController");
        // As in the session path, the QA hook keeps only a weak reference and the most recently
        // built player replaces any earlier one.
        qaFailoverFeature.mPlaybackExperienceController = new WeakReference<>(amazonVideoPlayer);
        final SmoothStreamingVideoPresentationEventReporter videoPresentationEventReporter =
                amazonVideoPlayer.mEventReporter;
        final DiagnosticsController diagnosticsController = amazonVideoPlayer.mDiagnosticController;
        // A fresh handler per presentation, unlike the session path, which takes the one held by
        // the session resources.
        final VideoPlayerLifecyleEventHandler playerLifecycleEventHandler = new VideoPlayerLifecyleEventHandler();
        final VerificationLogger verificationLogger = new VerificationLogger();
        final UserWatchSessionIdManager userWatchSessionIdManager = mUserWatchSessionIdManager;

        Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        Preconditions.checkNotNull(videoOptions, "videoOptions");
        Preconditions.checkNotNull(amazonVideoPlayer, "videoPlayer");
        Preconditions.checkNotNull(videoPresentationEventReporter, "videoPresentationEventReporter");
        Preconditions.checkNotNull(diagnosticsController, "diagnosticsController");
        Preconditions.checkNotNull(playerLifecycleEventHandler, "videoPlayerLifecyleEventHandler");
        Preconditions.checkNotNull(verificationLogger, "verificationLogger");
        // Built before the ad decision because it is either returned alone or wrapped as the
        // primary presentation of the ad-enabled one.
        final SinglePlayerVideoPresentation singlePlayerVideoPresentation = new SinglePlayerVideoPresentation(
                videoSpecification,
                videoOptions,
                amazonVideoPlayer,
                videoPresentationEventReporter,
                diagnosticsController,
                playerLifecycleEventHandler,
                videoDownloadFolder,
                verificationLogger,
                userWatchSessionIdManager);

        // Starts from the caller's offer type, which may be null.
        String offerType = videoOptions.mOfferType;

        // Example: a null offer type with the playback-resources-v2 service enabled for this
        // envelope and content type becomes "PRIME_SUBSCRIPTION", the enum constant's name.
        if (mPlaybackResourcesV2Config.shouldCallPrsV2Service(videoSpecification.mPlaybackEnvelope, videoSpecification.mContentType)
                && null == offerType) {
                    offerType = EntitlementType.PRIME_SUBSCRIPTION.name();
        }

        final Set<String> blackListOfferTypes =
                mAdsConfig.mBlackListOfferTypes.getValue();
        // Example: a null offer type, or one found in the configured blacklist, yields the plain
        // presentation with no ads, and this also applies to a defaulted value that appears in the
        // blacklist.
        if (offerType == null || blackListOfferTypes.contains(offerType)) {
            DLog.logf("Not creating AdEnabledVideoPresentation: offerType: %s, blackList: %s", offerType,
                    blackListOfferTypes);
            return singlePlayerVideoPresentation;
        }

        // The ad player and the other ad collaborators are fetched only once ads are known to be
        // wanted, so a plain presentation never consumes a provider instance.
        final AdEnabledVideoPlayer adEnabledVideoPlayer = mAdEnabledVideoPlayerProvider.get();
        final PlaybackSessionContext playbackSessionContext = playbackSession.getContext();
        final TimeSpan duration = videoSpecification.mDuration;
        // Built in both ad modes because the ad player's initialize call below receives it either
        // way.
        final ServerInsertedManifestTimelineManager serverInsertedManifestTimelineManager =
                new ServerInsertedManifestTimelineManager(playbackSessionContext, amazonVideoPlayer.mEventReporter, duration);
        final ExecutorService executor = mExecutor;
        final AdPlanFactory adPlanFactory = mAdPlanFactoryProvider.get();
        final AdUriProxy adUriProxy = mAdUriProxy;
        final VolumeManager volumeManager = mVolumeManagerProvider.get();
        final AdvertisingIdCollector advertisingIdCollector = mAdvertisingIdCollector;
        final DiagnosticsOverlayToggler diagnosticsToggler = mDiagnosticsToggler;

        final AdEnabledPlaybackStateMachine adEnabledPlaybackStateMachine;
        if (AdsConfig.getInstance().isSSAIEnabled()) {
            // Only the server-inserted mode installs the manifest timeline manager on the main
            // player; in client-inserted mode the player keeps its own timeline handling.
            amazonVideoPlayer.setTimelineManager(serverInsertedManifestTimelineManager);
            Preconditions.checkNotNull(executor, "executor");
            Preconditions.checkNotNull(adPlanFactory, "planFactory");
            Preconditions.checkNotNull(adUriProxy, "uriProxy");
            Preconditions.checkNotNull(volumeManager, "volumeManager");
            Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollector");
            Preconditions.checkNotNull(diagnosticsToggler, "diagnosticsToggler");
            Preconditions.checkNotNull(singlePlayerVideoPresentation, "primaryVideoPresentation");
            Preconditions.checkNotNull(offerType, "offerType");
            Preconditions.checkNotNull(adEnabledVideoPlayer, "adEnabledVideoPlayer");
            Preconditions.checkNotNull(playbackSession, "playbackSession");
            Preconditions.checkNotNull(serverInsertedManifestTimelineManager, "serverInsertedManifestTimelineManager");
            // Takes the single-player presentation as its primary presentation plus the resolved
            // offer type, which is non-null at this point.
            adEnabledPlaybackStateMachine = new ServerInsertedAdEnabledPlaybackStateMachine(
                    executor,
                    adPlanFactory,
                    adUriProxy,
                    volumeManager,
                    advertisingIdCollector,
                    diagnosticsToggler,
                    singlePlayerVideoPresentation,
                    offerType,
                    adEnabledVideoPlayer,
                    playbackSession,
                    serverInsertedManifestTimelineManager);
        } else {
            Preconditions.checkNotNull(executor, "executor");
            Preconditions.checkNotNull(adPlanFactory, "planFactory");
            Preconditions.checkNotNull(adUriProxy, "uriProxy");
            Preconditions.checkNotNull(volumeManager, "volumeManager");
            Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollector");
            Preconditions.checkNotNull(diagnosticsToggler, "diagnosticsToggler");
            Preconditions.checkNotNull(singlePlayerVideoPresentation, "primaryVideoPresentation");
            Preconditions.checkNotNull(offerType, "offerType");
            Preconditions.checkNotNull(adEnabledVideoPlayer, "adEnabledVideoPlayer");
            Preconditions.checkNotNull(playbackSession, "playbackSession");
            // Same arguments as the server-inserted branch except the timeline manager.
            adEnabledPlaybackStateMachine = new ClientInsertedAdEnabledPlaybackStateMachine(
                    executor,
                    adPlanFactory,
                    adUriProxy,
                    volumeManager,
                    advertisingIdCollector,
                    diagnosticsToggler,
                    singlePlayerVideoPresentation,
                    offerType,
                    adEnabledVideoPlayer,
                    playbackSession);
        }

        // The timeline monitor comes from the session resources and is handed to the wrapping
        // presentation.
        final TimelineMonitor timelineMonitor = playbackSession.getResources().getTimelineMonitor();
        // Wraps the single-player presentation so that the ad player and state machine can run
        // alongside it.
        final VideoPresentation adVideoPresentation = new com.amazon.avod.media.ads.internal.MultiPlayerVideoPresentation(
                singlePlayerVideoPresentation,
                adEnabledVideoPlayer,
                adEnabledPlaybackStateMachine,
                timelineMonitor,
                videoOptions);
        // Unlike the session path, the ad player here is initialized after the wrapping
        // presentation is constructed, and no separate ad context is built.
        adEnabledVideoPlayer.initialize(amazonVideoPlayer, adEnabledPlaybackStateMachine, serverInsertedManifestTimelineManager);

        return adVideoPresentation;
    }
}
