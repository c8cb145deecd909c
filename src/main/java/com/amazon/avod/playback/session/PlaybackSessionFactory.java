/*
 * Builds one playback session per call from a fixed set of shared collaborators that are
 * null-checked once at construction. Each newPlaybackSession call creates its own per-session
 * objects: the event transport, event bus, diagnostics collector, adapters, URL policy manager,
 * engine factory, subtitles engine, live window, timeline monitor and failure manager. These are
 * wired to each other and not to objects from earlier calls. The boolean flag picks one of two
 * session types that receive nearly the same arguments. Provider-backed dependencies are resolved
 * during each call, while the other collaborators are shared by every session this factory
 * creates.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.LiveWindowDuration;
import com.amazon.avod.content.config.PlaybackResourcesV2Config;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.service.AVODContentUrlPolicyManager;
import com.amazon.avod.playback.config.PlayerLifecycleConfig;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.session.workflow.PlayerLifecycleWorkflow;
import com.amazon.avod.playback.session.workflow.TaskSchedulerBasedPlaybackSession;
import com.amazon.avod.playback.smoothstream.SmoothStreamingBitrateChangeAdapter;
import com.amazon.avod.playback.smoothstream.SmoothStreamingContentEventAdapter;
import com.amazon.avod.playback.smoothstream.diagnostics.DefaultDiagnosticDataCollector;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticDataCollector;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticsConfig;
import com.amazon.avod.playback.smoothstream.diagnostics.NoDiagnosticDataCollector;
import com.amazon.avod.playback.smoothstream.fsm.PlayerLifecycleStateMachine;
import com.amazon.avod.playback.smoothstream.fsm.VideoPlaybackEngineFactory;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.playbackresource.PlaybackResourceConfig;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.google.common.base.Preconditions;

import javax.inject.Provider;

/**
 * Factory for creating {@link PlaybackSession}s.
 * The shared dependencies are held by the factory and handed to each new playback session.
 */
public class PlaybackSessionFactory {

    /**
     * Shared collaborators are set once in the constructor and passed unchanged to every session
     * built by this factory.
     */
    public final MediaSystemSharedContext mSharedContext;
    public final ContentSessionFactory mContentSessionFactory;
    public final MediaProfiler mProfiler;
    public final BaseDrmSystem mDrmSystem;
    public final VideoCacheManager mCacheManager;
    public final DownloadService mDownloadService;
    /**
     * This and the other Provider fields are kept as providers rather than instances, so get()
     * runs inside each newPlaybackSession call; whether that yields a fresh or shared object
     * depends on the provider's binding.
     */
    public final Provider<SmoothStreamingVideoPresentationEventReporter> mReporterProvider;
    public final Provider<ContentUrlFetcher> mUrlFetcherProvider;
    public final PlaybackSupportEvaluator mPlaybackEvaluator;
    public final RendererSchemeController mRendererSchemeController;
    /**
     * Resolved only when the task scheduler based session is built; the state machine path never
     * calls get() on it.
     */
    public final Provider<AdPlanFactory> mAdPlanFactoryProvider;
    public final AdUriProxy mAdUriProxy;
    public final Provider<PlaybackMediaEventReporters.Factory> mPlaybackMediaEventReportersFactoryProvider;
    public final QOSCommunicationService mQOSCommunicationService;
    /**
     * Filled from PlaybackConfig.INSTANCE rather than from a constructor argument, so every
     * factory passes the same config object to its sessions.
     */
    public final PlaybackConfig mPlaybackConfig;

    /**
     * Replaced on each newPlaybackSession call, so after several calls it holds only the bus of
     * the most recently created session; earlier sessions keep their own bus through the objects
     * that were built with it.
     */
    public ContentManagementEventBus mEventBus;

    /**
     * Init {@link PlaybackSessionFactory}.
     * @param sharedContext Media system common dependencies.
     * @param adUriProxy service to proxy urls for Ad playback
     */
    public PlaybackSessionFactory(final MediaSystemSharedContext sharedContext,
                           final ContentSessionFactory contentSessionFactory,
                           final MediaProfiler profiler,
                           final BaseDrmSystem drmSystem,
                           final VideoCacheManager cacheManager,
                           final DownloadService downloadService,
                           final Provider<SmoothStreamingVideoPresentationEventReporter> reporterProvider,
                           final Provider<ContentUrlFetcher> urlFetcherProvider,
                           final PlaybackSupportEvaluator playbackEvaluator,
                           final RendererSchemeController rendererSchemeController,
                           final Provider<AdPlanFactory> adPlanFactoryProvider,
                           final AdUriProxy adUriProxy,
                           final Provider<PlaybackMediaEventReporters.Factory> playbackMediaEventReportersFactoryProvider,
                           final QOSCommunicationService qosCommunicationService) {
        // Every argument is checked here, so a null dependency fails with a NullPointerException
        // naming that argument when the factory is built, not later when a session is created.
        mSharedContext = Preconditions.checkNotNull(sharedContext, "sharedContext");

        mContentSessionFactory = Preconditions.checkNotNull(contentSessionFactory, "contentSessionFactory");
        mProfiler = Preconditions.checkNotNull(profiler, "profiler");
        mDrmSystem = Preconditions.checkNotNull(drmSystem, "drmSystem");
        mCacheManager = Preconditions.checkNotNull(cacheManager, "cacheManager");
        mDownloadService = Preconditions.checkNotNull(downloadService, "downloadService");
        mReporterProvider = Preconditions.checkNotNull(reporterProvider, "reporterProvider");
        mUrlFetcherProvider = Preconditions.checkNotNull(urlFetcherProvider, "urlFetcherProvider");
        mPlaybackEvaluator = Preconditions.checkNotNull(playbackEvaluator, "playbackEvaluator");
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        mAdPlanFactoryProvider = Preconditions.checkNotNull(adPlanFactoryProvider, "adPlanFactoryProvider");
        mAdUriProxy = Preconditions.checkNotNull(adUriProxy, "adUriProxy");
        mPlaybackMediaEventReportersFactoryProvider = Preconditions.checkNotNull(playbackMediaEventReportersFactoryProvider, "playbackMediaEventReportersFactoryProvider");
        mQOSCommunicationService = Preconditions.checkNotNull(qosCommunicationService, "qosCommunicationService");

        mPlaybackConfig = PlaybackConfig.INSTANCE;
    }

    /**
     * Creates a new PlaybackSession instance.
     * @param isRestAdEnabled if true a task scheduler based session is created, otherwise a state machine based one
     * @param videoOptions configuration options for this session instance
     * @param videoSpecification video specification for this session instance
     * @return new PlaybackSession
     */
    public PlaybackSession newPlaybackSession(final boolean isRestAdEnabled,
                                              VideoOptions videoOptions,
                                              VideoSpecification videoSpecification) {
        // Both arguments go straight into either session type, so these checks reject null before
        // any per-session object is built.
        Preconditions.checkNotNull(videoOptions, "videoOptions");
        Preconditions.checkNotNull(videoSpecification, "videoSpecification");

        // One transport per session; the diagnostics collector, both adapters, the URL policy
        // manager, the engine factory and the session all receive this same instance, which is how
        // they exchange playback events.
        final PlaybackEventTransport transport = new PlaybackEventTransport();
        // Assigned before the content adapter below is built, so the adapter and the session
        // receive the same new bus.
        mEventBus = new ContentManagementEventBus();
        // Unlike the transport above, the ad event transport comes from the shared QOS service, so
        // it is whatever that service currently returns and is not created per session here.
        final AdEventTransport adEventTransport = mQOSCommunicationService.getEventTransport();

        // Decided from the diagnostics config singleton on every call: when the diagnostics view
        // is available, the default collector is attached to this session's transport; otherwise a
        // collector that takes no transport is used.
        final DiagnosticDataCollector diagnosticDataCollector = DiagnosticsConfig.SingletonHolder.INSTANCE.isDiagnosticsViewAvailable()
                ? new DefaultDiagnosticDataCollector(transport)
                : new NoDiagnosticDataCollector();

        // Fetched once per call and reused for the bitrate adapter, the failure manager and the
        // session, so all three report through one reporter object.
        final SmoothStreamingVideoPresentationEventReporter reporter = mReporterProvider.get();
        final SmoothStreamingBitrateChangeAdapter ssBitRateAdapter = new SmoothStreamingBitrateChangeAdapter(transport, reporter,
                SmoothStreamingPlaybackConfig.INSTANCE, AloysiusReportingExtensions.SingletonHolder.INSTANCE);

        final SmoothStreamingContentEventAdapter ssContentAdapter = new SmoothStreamingContentEventAdapter(transport, mEventBus);

        // Resolved per call and used only to build the URL policy manager below.
        final ContentUrlFetcher urlFetcher = mUrlFetcherProvider.get();

        // Combines the per-call fetcher and transport with the shared cache manager, the envelope
        // validator from the shared dependencies singleton and two config singletons. It is built
        // before the branch, so both session types get it.
        final AVODContentUrlPolicyManager urlPolicyManager = new AVODContentUrlPolicyManager(
                urlFetcher, transport, mCacheManager, MediaSystemSharedDependencies.SingletonHolder.sInstance.getPlaybackEnvelopeValidator(),
                PlaybackResourcesV2Config.SingletonHolder.INSTANCE, PlaybackResourceConfig.SingletonHolder.INSTANCE);

        // The engine factory gets this session's transport together with the shared profiler, DRM
        // system and renderer scheme controller.
        VideoPlaybackEngineFactory videoPlaybackEngineFactory = new VideoPlaybackEngineFactory(mProfiler, mDrmSystem, transport, mRendererSchemeController);
        final SubtitlesEngine subtitlesEngine = new SubtitlesEngine();

        final LiveWindowDuration liveWindowDuration = new LiveWindowDuration();

        final TimelineMonitor timelineMonitor = new TimelineMonitor();

        // Built with the same renderer scheme controller, reporter and cache manager that the
        // session receives, so its recovery actions act on the state this session uses.
        final PlaybackSessionFailureManager failureManager = new PlaybackSessionFailureManager(mRendererSchemeController, reporter, mCacheManager);
        // True yields a TaskSchedulerBasedPlaybackSession driven by a PlayerLifecycleWorkflow;
        // false yields a PlayerLifecycleStateMachine. Only the first receives the ad URI proxy, an
        // ad plan factory and a new lifecycle event handler.
        if (isRestAdEnabled) {
            final PlayerLifecycleWorkflow workflow = new PlayerLifecycleWorkflow(PlayerLifecycleConfig.SingletonHolder.INSTANCE);

            // Argument order must match this session's constructor. Here the timeline monitor
            // comes before the media event reporters factory, while in the state machine call
            // below it comes after the event bus.
            return new TaskSchedulerBasedPlaybackSession(workflow, mSharedContext.getExecutorService(), mContentSessionFactory, mProfiler,
                    videoPlaybackEngineFactory, transport, diagnosticDataCollector, ssBitRateAdapter, ssContentAdapter, urlPolicyManager, mCacheManager, mDownloadService,
                    reporter, mPlaybackEvaluator, mDrmSystem, mRendererSchemeController, subtitlesEngine, liveWindowDuration, mAdUriProxy, mAdPlanFactoryProvider.get(),
                    new VideoPlayerLifecyleEventHandler(), videoOptions, timelineMonitor, mPlaybackMediaEventReportersFactoryProvider.get(), mEventBus, adEventTransport,
                    failureManager, mPlaybackConfig, videoSpecification);
        } else {
            // Uses the same executor service from the shared context as the other branch, read on
            // each call.
            return new PlayerLifecycleStateMachine(
                    mSharedContext.getExecutorService(), mContentSessionFactory, mProfiler, videoPlaybackEngineFactory, transport,
                    diagnosticDataCollector, ssBitRateAdapter, ssContentAdapter, urlPolicyManager,
                    mCacheManager, mDownloadService, reporter, mPlaybackEvaluator, mDrmSystem,
                    mRendererSchemeController, subtitlesEngine, liveWindowDuration, videoOptions,
                    mPlaybackMediaEventReportersFactoryProvider.get(), mEventBus, timelineMonitor, adEventTransport,
                    failureManager, mPlaybackConfig, videoSpecification);

        }
    }

}
