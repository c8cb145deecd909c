/*
 * Bundles every collaborator a deprecated smooth-streaming playback session needs behind the
 * PlaybackSessionResources interface. The constructor takes most objects from the caller and
 * builds the rest itself: a license acquirer around the DRM system, three
 * PlaybackMediaEventReporters sets from the supplied factory, the Pmet and Sonar listeners, and a
 * PlayerHealthReporter. It also pulls the download manager proxy and identity shim from
 * process-wide singleton holders and uses the PlaybackConfig singleton. All state is final and
 * fixed at construction. Most getters just hand back a stored reference, while the three interface
 * methods for ad plans, ad URIs and lifecycle events throw UnsupportedOperationException.
 */
package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.LiveWindowDuration;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.identity.IdentityShim;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.drm.DrmLicenseAcquirer;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.pmet.PmetAcquisitionEventListener;
import com.amazon.avod.media.playback.reporting.PlayerHealthReporter;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.reporting.sonar.SonarEventAdapter;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.service.AVODContentUrlPolicyManager;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.session.ConsumptionIdProvider;
import com.amazon.avod.playback.session.PlaybackSessionFailureManager;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.smoothstream.SmoothStreamingBitrateChangeAdapter;
import com.amazon.avod.playback.smoothstream.SmoothStreamingContentEventAdapter;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticDataCollector;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.userdownload.PVDownloadManagerPlayerShim;
import com.amazon.avod.userdownload.PVDownloadsPlayerShim;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

/**
 * Concrete wrapper for managing peripheral objects for an {@link PLSMBasedPlaybackSession}.
 */
@Deprecated
public class PLSMBasedPlaybackSessionResources implements PlaybackSessionResources {
    /**
     * Fields are public and final, so callers may read them directly or through the getters; both
     * paths yield the same reference for the life of this object.
     */
    public final VideoPlaybackEngineFactory mVideoPlaybackEngineFactory;
    public final ContentSessionFactory mContentSessionFactory;
    public final SmoothStreamingBitrateChangeAdapter mBitrateChangeAdapter;
    public final SmoothStreamingContentEventAdapter mContentEventAdapter;
    public final PlaybackEventTransport mPlaybackEventTransport;
    public final ExecutorService mExecutor;
    public final DiagnosticDataCollector mDataCollector;
    public final AVODContentUrlPolicyManager mContentUrlPolicyManager;
    public final MediaProfiler mProfiler;
    public final VideoCacheManager mCacheManager;
    public final DownloadService mDownloadService;
    public final SmoothStreamingVideoPresentationEventReporter mEventReporter;
    public final PlaybackSupportEvaluator mPlaybackEvaluator;
    public final DrmLicenseAcquirer mLicenseAcquirer;
    public final PVDownloadManagerPlayerShim mUserDownloadManager;
    public final IdentityShim mIdentity;
    public final PlaybackConfig mPlaybackConfig;
    public final RendererSchemeController mRendererSchemeController;
    public final SubtitlesEngine mSubtitlesEngine;
    public final LifecycleProfiler mLifecycleProfiler;
    public final LiveWindowDuration mLiveWindowDuration;
    public final BaseDrmSystem mDrmSystem;
    public final TimelineMonitor mTimelineMonitor;
    public final ContentManagementEventBus mContentManagementEventBus;
    public final AdEventTransport mAdEventTransport;
    public final PlaybackSessionFailureManager mPlaybackSessionFailureManager;
    /**
     * Three reporter sets are kept: one wired to main content, one to ads, and one wired to both,
     * which is what getMediaEventReporters returns.
     */
    public final PlaybackMediaEventReporters mPlaybackMediaEventReportersMain;
    public final PlaybackMediaEventReporters mPlaybackMediaEventReportersAd;
    public final PlaybackMediaEventReporters mPlaybackMediaEventReporters;
    public final PmetAcquisitionEventListener mPmetAcquisitionEventListener;
    public final PlayerHealthReporter mPlayerHealthReporter;
    public final SonarEventAdapter mSonarEventAdapter;

    @SuppressWarnings("deprecation")
    public PLSMBasedPlaybackSessionResources(final ExecutorService executor,
                                             final ContentSessionFactory contentSessionFactory,
                                             final MediaProfiler profiler,
                                             final VideoPlaybackEngineFactory videoPlaybackEngineFactory,
                                             final PlaybackEventTransport eventTransport,
                                             final DiagnosticDataCollector dataCollector,
                                             final SmoothStreamingBitrateChangeAdapter bitrateChangeAdapter,
                                             final SmoothStreamingContentEventAdapter contentEventAdapter,
                                             final AVODContentUrlPolicyManager contentUrlPolicyManager,
                                             final VideoCacheManager cacheManager,
                                             final DownloadService downloadService,
                                             final SmoothStreamingVideoPresentationEventReporter eventReporter,
                                             final PlaybackSupportEvaluator playbackEvaluator,
                                             final BaseDrmSystem drmSystem,
                                             final RendererSchemeController rendererSchemeController,
                                             final SubtitlesEngine subtitlesEngine,
                                             final LifecycleProfiler lifecycleProfiler,
                                             final LiveWindowDuration liveWindowDuration,
                                             final TimelineMonitor timelineMonitor,
                                             final PlaybackMediaEventReporters.Factory playbackMediaEventReportersFactory,
                                             final ContentManagementEventBus contentManagementEventBus,
                                             final AdEventTransport adEventTransport,
                                             final PlaybackSessionFailureManager playbackSessionFailureManager,
                                             final ConsumptionIdProvider consumptionIdProvider,
                                             final VideoSpecification requestedVideoSpecification) {
        // Derived objects are built first from the raw parameters, then each is stored through the
        // same null checks as the injected ones.
        final DrmLicenseAcquirer licenseAcquirer = new DrmLicenseAcquirer(drmSystem);
        // The download manager and identity come from static singleton holders, not from the
        // caller, so every session sharing the process sees the same instances.
        final PVDownloadManagerPlayerShim userDownloadManager =
                PVDownloadsPlayerShim.Holder.sInstance.getPlayerDownloadManagerProxy();
        final IdentityShim identity = MediaSystemSharedDependencies.SingletonHolder.sInstance.getIdentityShim();
        final PlaybackConfig playbackConfig = PlaybackConfig.INSTANCE;
        // The main set gets the content event bus and playback transport but a null ad transport,
        // with the trailing flag true.
        final PlaybackMediaEventReporters playbackMediaEventReportersMain = playbackMediaEventReportersFactory.create(
                contentManagementEventBus, eventTransport, null, consumptionIdProvider, true);
        // The ad set is the reverse of the main one: no content bus or playback transport, only
        // the ad transport, with the trailing flag false.
        final PlaybackMediaEventReporters playbackMediaEventReportersAd = playbackMediaEventReportersFactory.create(
                null, null, adEventTransport, consumptionIdProvider, false);
        // The combined set uses the four-argument factory overload and receives all three
        // transports.
        final PlaybackMediaEventReporters playbackMediaEventReporters = playbackMediaEventReportersFactory.create(
                contentManagementEventBus, eventTransport, adEventTransport, consumptionIdProvider);
        final PmetAcquisitionEventListener pmetAcquisitionEventListener =
                new PmetAcquisitionEventListener(contentManagementEventBus);
        // The Sonar adapter is the only object here that sees the requested video specification,
        // which is not stored anywhere else.
        final SonarEventAdapter sonarEventAdapter =
                new SonarEventAdapter(requestedVideoSpecification, contentManagementEventBus, eventTransport);
        // Preconditions.checkNotNull returns its argument, so each line both validates and
        // assigns; the first null parameter aborts construction with a NullPointerException whose
        // message is that parameter's name.
        mVideoPlaybackEngineFactory =
                Preconditions.checkNotNull(videoPlaybackEngineFactory, "videoPlaybackEngineFactory");
        mContentSessionFactory = Preconditions.checkNotNull(contentSessionFactory, "contentSessionFactory");
        mBitrateChangeAdapter = Preconditions.checkNotNull(bitrateChangeAdapter, "bitrateChangeAdapter");
        mContentEventAdapter = Preconditions.checkNotNull(contentEventAdapter, "contentEventAdapter");
        mPlaybackEventTransport = Preconditions.checkNotNull(eventTransport, "eventTransport");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mDataCollector = Preconditions.checkNotNull(dataCollector, "dataCollector");
        mContentUrlPolicyManager = Preconditions.checkNotNull(contentUrlPolicyManager, "contentUrlPolicyManager");
        mProfiler = Preconditions.checkNotNull(profiler, "profiler");
        mCacheManager = Preconditions.checkNotNull(cacheManager, "cacheManager");
        mDownloadService = Preconditions.checkNotNull(downloadService, "downloadService");
        mEventReporter = Preconditions.checkNotNull(eventReporter, "eventReporter");
        mPlaybackEvaluator = Preconditions.checkNotNull(playbackEvaluator, "playbackEvaluator");
        mLicenseAcquirer = Preconditions.checkNotNull(licenseAcquirer, "licenseAcquirer");
        mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager, "userDownloadManager");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        mRendererSchemeController =
                Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        mSubtitlesEngine = Preconditions.checkNotNull(subtitlesEngine, "subtitlesEngine");
        mLifecycleProfiler = Preconditions.checkNotNull(lifecycleProfiler, "lifecycleProfiler");
        mLiveWindowDuration = Preconditions.checkNotNull(liveWindowDuration, "liveWindowDuration");
        mDrmSystem = Preconditions.checkNotNull(drmSystem, "drmSystem");
        mTimelineMonitor = Preconditions.checkNotNull(timelineMonitor, "timelineMonitor");
        // The factory is validated but not kept; sessions reach reporters only through the three
        // instances built from it above.
        Preconditions.checkNotNull(playbackMediaEventReportersFactory, "playbackMediaEventReportersFactory");
        mContentManagementEventBus = Preconditions.checkNotNull(contentManagementEventBus, "contentManagementEventBus");
        mAdEventTransport = Preconditions.checkNotNull(adEventTransport, "adEventTransport");
        mPlaybackSessionFailureManager = Preconditions.checkNotNull(playbackSessionFailureManager, "playbackSessionFailureManager");
        mPlaybackMediaEventReportersMain =
                Preconditions.checkNotNull(playbackMediaEventReportersMain, "playbackMediaEventReportersMain");
        mPlaybackMediaEventReportersAd =
                Preconditions.checkNotNull(playbackMediaEventReportersAd, "playbackMediaEventReportersAd");
        mPlaybackMediaEventReporters =
                Preconditions.checkNotNull(playbackMediaEventReporters, "playbackMediaEventReporters");
        mPmetAcquisitionEventListener = Preconditions.checkNotNull(pmetAcquisitionEventListener,
                "pmetAcquisitionEventListener");
        // Built last because it reads mEventReporter and mPlaybackMediaEventReporters, which must
        // already be assigned; being freshly constructed, it is the one stored field with no null
        // check.
        mPlayerHealthReporter = new PlayerHealthReporter(contentManagementEventBus, mEventReporter,
                mPlaybackMediaEventReporters);
        mSonarEventAdapter = Preconditions.checkNotNull(sonarEventAdapter, "sonarEventAdapter");
    }

    /**
     * The interface calls this an ad event bus; it returns the AdEventTransport passed to the
     * constructor.
     */
    @Override
    public AdEventTransport getAdEventBus() {
        return mAdEventTransport;
    }

    /**
     * Ad plans are not supported by this resource set, so any caller that asks gets an
     * UnsupportedOperationException instead of null.
     */
    @Override
    public AdPlanFactory getAdPlanFactory() {
        throw new UnsupportedOperationException();
    }

    /**
     * Ad URI proxies are likewise unsupported and always throw.
     */
    @Override
    public AdUriProxy getAdUriProxy() {
        throw new UnsupportedOperationException();
    }

    @Override
    public SmoothStreamingBitrateChangeAdapter getBitrateChangeAdapter() {
        return mBitrateChangeAdapter;
    }

    @Override
    public VideoCacheManager getCacheManager() {
        return mCacheManager;
    }

    @Override
    public SmoothStreamingContentEventAdapter getContentEventAdapter() {
        return mContentEventAdapter;
    }

    @Override
    public ContentManagementEventBus getContentManagementEventBus() {
        return mContentManagementEventBus;
    }

    @Override
    public ContentSessionFactory getContentSessionFactory() {
        return mContentSessionFactory;
    }

    @Override
    public AVODContentUrlPolicyManager getContentUrlPolicyManager() {
        return mContentUrlPolicyManager;
    }

    @Override
    public DiagnosticDataCollector getDataCollector() {
        return mDataCollector;
    }

    /**
     * Returns the proxy fetched from the downloads singleton holder at construction, not a
     * caller-supplied object.
     */
    @Override
    public PVDownloadManagerPlayerShim getDownloadManager() {
        return mUserDownloadManager;
    }

    @Override
    public DownloadService getDownloadService() {
        return mDownloadService;
    }

    @Override
    public BaseDrmSystem getDrmSystem() {
        return mDrmSystem;
    }

    @Override
    public SmoothStreamingVideoPresentationEventReporter getEventReporter() {
        return mEventReporter;
    }

    @Override
    public ExecutorService getExecutor() {
        return mExecutor;
    }

    /**
     * Returns the identity shim taken from the shared media-system dependencies at construction.
     */
    @Override
    public IdentityShim getIdentity() {
        return mIdentity;
    }

    /**
     * Returns the acquirer built in the constructor around the same DRM system that getDrmSystem
     * returns.
     */
    @Override
    public DrmLicenseAcquirer getLicenseAcquirer() {
        return mLicenseAcquirer;
    }

    @Override
    public LifecycleProfiler getLifecycleProfiler() {
        return mLifecycleProfiler;
    }

    @Override
    public LiveWindowDuration getLiveWindowDuration() {
        return mLiveWindowDuration;
    }

    /**
     * Returns the combined reporter set wired to the content bus, playback transport and ad
     * transport together.
     */
    @Override
    public PlaybackMediaEventReporters getMediaEventReporters() {
        return mPlaybackMediaEventReporters;
    }

    /**
     * Returns the ad-only reporter set, which has no content bus or playback transport.
     */
    @Deprecated
    @Override
    public PlaybackMediaEventReporters getMediaEventReportersAd() {
        return mPlaybackMediaEventReportersAd;
    }

    /**
     * Returns the main-content reporter set, which has no ad transport.
     */
    @Deprecated
    @Override
    public PlaybackMediaEventReporters getMediaEventReportersMain() {
        return mPlaybackMediaEventReportersMain;
    }

    /**
     * Always the PlaybackConfig singleton; the constructor offers no way to supply another.
     */
    @Override
    public PlaybackConfig getPlaybackConfig() {
        return mPlaybackConfig;
    }

    @Override
    public PlaybackEventTransport getPlaybackEventTransport() {
        return mPlaybackEventTransport;
    }

    @Override
    public PlaybackSessionFailureManager getPlaybackSessionFailureManager() {
        return mPlaybackSessionFailureManager;
    }

    @Override
    public PlaybackSupportEvaluator getPlaybackSupportEvaluator() {
        return mPlaybackEvaluator;
    }

    /**
     * The health reporter is created here rather than injected, and it shares the event reporter
     * and combined reporter set held by this object.
     */
    @Override
    public PlayerHealthReporter getPlayerHealthReporter() {
        return mPlayerHealthReporter;
    }

    @Override
    public PmetAcquisitionEventListener getPmetAcquisitionEventListener() {
        return mPmetAcquisitionEventListener;
    }

    @Override
    public MediaProfiler getProfiler() {
        return mProfiler;
    }

    @Override
    public RendererSchemeController getRendererSchemeController() {
        return mRendererSchemeController;
    }

    @Override
    public SonarEventAdapter getSonarEventAdapter() {
        return mSonarEventAdapter;
    }

    @Override
    public SubtitlesEngine getSubtitlesEngine() {
        return mSubtitlesEngine;
    }

    @Override
    public TimelineMonitor getTimelineMonitor() {
        return mTimelineMonitor;
    }

    @Override
    public VideoPlaybackEngineFactory getVideoPlaybackEngineFactory() {
        return mVideoPlaybackEngineFactory;
    }

    /**
     * No lifecycle event handler exists in this resource set, so this getter always throws
     * UnsupportedOperationException.
     */
    @Override
    public VideoPlayerLifecyleEventHandler getVideoPlayerLifecyleEventHandler() {
        throw new UnsupportedOperationException();
    }
}
