/*
 * Gathers the services that one DAG-based playback session uses and hands them out through the
 * PlaybackSessionResources getters. Most are passed in and null-checked. Three come from static
 * holders or a static field. The rest are built in the constructor from the inputs: a DRM license
 * acquirer, three media event reporter sets, an acquisition listener, a Sonar adapter and a health
 * reporter. All state is set once in final fields, and each getter returns one field, so the only
 * call-order rule is that construction finishes first. One content management event bus and one
 * playback event transport are passed into several of the built objects, so those objects share
 * the same instances.
 */
package com.amazon.avod.playback.session.workflow;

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
import com.amazon.avod.playback.smoothstream.fsm.VideoPlaybackEngineFactory;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.userdownload.PVDownloadManagerPlayerShim;
import com.amazon.avod.userdownload.PVDownloadsPlayerShim;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 *  PlaybackSessionResources for the DAG-based playback session workflow.
 *
 */
public class DAGBasedPlaybackSessionResources implements PlaybackSessionResources {
    /**
     * Read back through getVideoPlaybackEngineFactory. Like every field here it is public final,
     * so callers can also read it directly, and it cannot be replaced after construction.
     */
    public final VideoPlaybackEngineFactory mVideoPlaybackEngineFactory;
    public final ContentSessionFactory mContentSessionFactory;
    public final SmoothStreamingBitrateChangeAdapter mBitrateChangeAdapter;
    public final SmoothStreamingContentEventAdapter mContentEventAdapter;
    public final PlaybackEventTransport mPlaybackEventTransport;
    /**
     * Executor supplied by the caller. This class only stores and returns it; it never submits
     * work to it or shuts it down, so its lifetime stays with whoever passed it in.
     */
    public final ExecutorService mExecutor;
    public final DiagnosticDataCollector mDataCollector;
    public final AVODContentUrlPolicyManager mContentUrlPolicyManager;
    public final MediaProfiler mProfiler;
    public final VideoCacheManager mCacheManager;
    public final DownloadService mDownloadService;
    public final SmoothStreamingVideoPresentationEventReporter mEventReporter;
    public final PlaybackSupportEvaluator mPlaybackEvaluator;
    /**
     * Built in the constructor around the same DRM system held in mDrmSystem, so
     * getLicenseAcquirer and getDrmSystem return objects tied to one DRM instance.
     */
    public final DrmLicenseAcquirer mLicenseAcquirer;
    /**
     * Taken from the static PVDownloadsPlayerShim holder, not from a parameter, so every instance
     * gets whatever proxy that holder returns at construction time.
     */
    public final PVDownloadManagerPlayerShim mUserDownloadManager;
    /**
     * Also read from a static holder at construction time; no parameter lets a caller supply a
     * different identity shim.
     */
    public final IdentityShim mIdentity;
    /**
     * Always the static PlaybackConfig.INSTANCE, shared by every instance of this class.
     */
    public final PlaybackConfig mPlaybackConfig;
    public final RendererSchemeController mRendererSchemeController;
    public final SubtitlesEngine mSubtitlesEngine;
    public final LifecycleProfiler mLifecycleProfiler;
    public final LiveWindowDuration mLiveWindowDuration;
    public final BaseDrmSystem mDrmSystem;
    public final AdUriProxy mAdUriProxy;
    public final AdPlanFactory mAdPlanFactory;
    public final VideoPlayerLifecyleEventHandler mVideoPlayerLifecyleEventHandler;
    public final TimelineMonitor mTimelineMonitor;
    public final ContentManagementEventBus mContentManagementEventBus;
    public final AdEventTransport mAdEventTransport;
    public final PlaybackSessionFailureManager mPlaybackSessionFailureManager;
    /**
     * Reporter set wired to the content bus and playback transport but not the ad transport; only
     * the deprecated getMediaEventReportersMain returns it.
     */
    public final PlaybackMediaEventReporters mPlaybackMediaEventReportersMain;
    /**
     * Reporter set wired to the ad transport alone; only the deprecated getMediaEventReportersAd
     * returns it.
     */
    public final PlaybackMediaEventReporters mPlaybackMediaEventReportersAd;
    /**
     * Combined reporter set wired to all three channels. It is the set returned by
     * getMediaEventReporters and also the one handed to mPlayerHealthReporter.
     */
    public final PlaybackMediaEventReporters mPlaybackMediaEventReporters;
    public final PmetAcquisitionEventListener mPmetAcquisitionEventListener;
    /**
     * The only field built with new and stored without checkNotNull; a constructor call cannot
     * yield null, so a check would add nothing.
     */
    public final PlayerHealthReporter mPlayerHealthReporter;
    public final SonarEventAdapter mSonarEventAdapter;

    @SuppressWarnings("checkstyle:parametername")
    public DAGBasedPlaybackSessionResources(@Nonnull final ExecutorService __executor,
            @Nonnull final ContentSessionFactory __contentSessionFactory,
            @Nonnull final MediaProfiler __profiler,
            @Nonnull final VideoPlaybackEngineFactory __videoPlaybackEngineFactory,
            @Nonnull final PlaybackEventTransport __eventTransport,
            @Nonnull final DiagnosticDataCollector __dataCollector,
            @Nonnull final SmoothStreamingBitrateChangeAdapter __bitrateChangeAdapter,
            @Nonnull final SmoothStreamingContentEventAdapter __contentEventAdapter,
            @Nonnull final AVODContentUrlPolicyManager __contentUrlPolicyManager,
            @Nonnull final VideoCacheManager __cacheManager,
            @Nonnull final DownloadService __downloadService,
            @Nonnull final SmoothStreamingVideoPresentationEventReporter __eventReporter,
            @Nonnull final PlaybackSupportEvaluator __playbackEvaluator,
            @Nonnull final BaseDrmSystem __drmSystem,
            @Nonnull final RendererSchemeController __rendererSchemeController,
            @Nonnull final SubtitlesEngine __subtitlesEngine,
            @Nonnull final LifecycleProfiler __lifecycleProfiler,
            @Nonnull final LiveWindowDuration __liveWindowDuration,
            @Nonnull final AdUriProxy __adUriProxy,
            @Nonnull final AdPlanFactory __adPlanFactory,
            @Nonnull final VideoPlayerLifecyleEventHandler __videoPlayerLifecyleEventHandler,
            @Nonnull final TimelineMonitor __timelineMonitor,
            @Nonnull final PlaybackMediaEventReporters.Factory __playbackMediaEventReportersFactory,
            @Nonnull final ContentManagementEventBus __contentManagementEventBus,
            @Nonnull final AdEventTransport __adEventTransport,
            @Nonnull final PlaybackSessionFailureManager __playbackSessionFailureManager,
            @Nonnull final ConsumptionIdProvider __consumptionIdProvider,
            @Nonnull final VideoSpecification __videoSpecification)
    {

        // Derived objects are created here, before the argument checks below run. A null
        // __playbackMediaEventReportersFactory is dereferenced at its first create call and throws
        // a NullPointerException without the message from its later check. What happens with a
        // null DRM system here depends on DrmLicenseAcquirer.
        final DrmLicenseAcquirer licenseAcquirer = new DrmLicenseAcquirer(__drmSystem);
        // Read once from the static holder; the field keeps this instance even if the holder later
        // returns another.
        final PVDownloadManagerPlayerShim userDownloadManager =
                PVDownloadsPlayerShim.Holder.sInstance.getPlayerDownloadManagerProxy();
        final IdentityShim identityShim = MediaSystemSharedDependencies.SingletonHolder.sInstance.getIdentityShim();
        final PlaybackConfig playbackConfig = PlaybackConfig.INSTANCE;
        // Main set: content bus and playback transport, null for the ad transport, trailing flag
        // true. The ad set below inverts this, with nulls for bus and transport, the ad transport,
        // and false.
        final PlaybackMediaEventReporters playbackMediaEventReportersMain =
                __playbackMediaEventReportersFactory.create(__contentManagementEventBus,
                        __eventTransport, null, __consumptionIdProvider, true);
        final PlaybackMediaEventReporters playbackMediaEventReportersAd =
                __playbackMediaEventReportersFactory.create(null, null,
                        __adEventTransport, __consumptionIdProvider, false);
        // Uses the factory overload without the flag and passes all three channels.
        // __consumptionIdProvider goes into each of the three sets and is not stored in any field.
        final PlaybackMediaEventReporters playbackMediaEventReporters =
                __playbackMediaEventReportersFactory.create(__contentManagementEventBus,
                        __eventTransport, __adEventTransport, __consumptionIdProvider);
        // Given only the content bus, the same instance stored in mContentManagementEventBus.
        final PmetAcquisitionEventListener pmetAcquisitionEventListener =
                new PmetAcquisitionEventListener(__contentManagementEventBus);
        // __videoSpecification is passed only here and is not kept in a field, so this adapter is
        // the one object built here that depends on it.
        final SonarEventAdapter sonarEventAdapter =
                new SonarEventAdapter(__videoSpecification, __contentManagementEventBus,
                        __eventTransport);

        // checkNotNull returns its argument unchanged or throws a NullPointerException carrying
        // the given name. Each assignment therefore validates and stores in one step, and the
        // names match the parameters without underscores.
        mVideoPlaybackEngineFactory = checkNotNull(__videoPlaybackEngineFactory,
                "videoPlaybackEngineFactory");
        mContentSessionFactory = checkNotNull(__contentSessionFactory, "contentSessionFactory");
        mBitrateChangeAdapter = checkNotNull(__bitrateChangeAdapter, "bitrateChangeAdapter");
        mContentEventAdapter = checkNotNull(__contentEventAdapter, "contentEventAdapter");
        mPlaybackEventTransport = checkNotNull(__eventTransport, "eventTransport");
        mExecutor = checkNotNull(__executor, "executor");
        mDataCollector = checkNotNull(__dataCollector, "dataCollector");
        mContentUrlPolicyManager = checkNotNull(__contentUrlPolicyManager, "contentUrlPolicyManager");
        mProfiler = checkNotNull(__profiler, "profiler");
        mCacheManager = checkNotNull(__cacheManager, "cacheManager");
        mDownloadService = checkNotNull(__downloadService, "downloadService");
        mEventReporter = checkNotNull(__eventReporter, "eventReporter");
        mPlaybackEvaluator = checkNotNull(__playbackEvaluator, "playbackEvaluator");
        // licenseAcquirer comes from new above, so this check cannot fail; it keeps the
        // assignments uniform.
        mLicenseAcquirer = checkNotNull(licenseAcquirer, "licenseAcquirer");
        // This value and the next two come from static holders or a static field, so these checks
        // are where a null from them surfaces as a NullPointerException.
        mUserDownloadManager = checkNotNull(userDownloadManager, "userDownloadManager");
        mIdentity = checkNotNull(identityShim, "identity");
        mPlaybackConfig = checkNotNull(playbackConfig, "playbackConfig");
        mRendererSchemeController = checkNotNull(__rendererSchemeController, "rendererSchemeController");
        mSubtitlesEngine = checkNotNull(__subtitlesEngine, "subtitlesEngine");
        mLifecycleProfiler = checkNotNull(__lifecycleProfiler, "lifecycleProfiler");
        mLiveWindowDuration = checkNotNull(__liveWindowDuration, "liveWindowDuration");
        mDrmSystem = checkNotNull(__drmSystem, "drmSystem");
        mAdUriProxy = checkNotNull(__adUriProxy, "adUriProxy");
        mAdPlanFactory = checkNotNull(__adPlanFactory, "adPlanFactory");
        mVideoPlayerLifecyleEventHandler = checkNotNull(__videoPlayerLifecyleEventHandler,
                "videoPlayerLifecyleEventHandler");
        mTimelineMonitor = checkNotNull(__timelineMonitor, "timelineMonitor");
        // Checked but not stored, since the factory is only needed to build the three reporter
        // sets; by this point it has already been used.
        checkNotNull(__playbackMediaEventReportersFactory, "playbackMediaEventReportersFactory");
        mContentManagementEventBus = checkNotNull(__contentManagementEventBus, "contentManagementEventBus");
        mAdEventTransport = checkNotNull(__adEventTransport, "adEventTransport");
        mPlaybackSessionFailureManager = checkNotNull(__playbackSessionFailureManager,
                "playbackSessionFailureManager");
        mPlaybackMediaEventReportersMain = checkNotNull(playbackMediaEventReportersMain,
                "playbackMediaEventReportersMain");
        mPlaybackMediaEventReportersAd = checkNotNull(playbackMediaEventReportersAd,
                "playbackMediaEventReportersAd");
        mPlaybackMediaEventReporters = checkNotNull(playbackMediaEventReporters,
                "playbackMediaEventReporters");
        mPmetAcquisitionEventListener = checkNotNull(pmetAcquisitionEventListener,
                "pmetAcquisitionEventListener");
        // Reads three final fields assigned above. Java rejects reading a blank final field before
        // it is definitely assigned, so this line must stay below those assignments.
        mPlayerHealthReporter = new PlayerHealthReporter(mContentManagementEventBus,
                mEventReporter, mPlaybackMediaEventReporters);
        mSonarEventAdapter = checkNotNull(sonarEventAdapter, "sonarEventAdapter");
    }

    @Nonnull
    @Override
    public AdEventTransport getAdEventBus() {
        // Despite the bus name, returns the ad event transport given to the constructor, the same
        // instance fed into the ad-only and combined reporter sets.
        return mAdEventTransport;
    }

    @Nonnull
    @Override
    public AdPlanFactory getAdPlanFactory() {
        return mAdPlanFactory;
    }

    @Nonnull
    @Override
    public AdUriProxy getAdUriProxy() {
        return mAdUriProxy;
    }

    @Nonnull
    @Override
    public SmoothStreamingBitrateChangeAdapter getBitrateChangeAdapter() {
        return mBitrateChangeAdapter;
    }

    @Nonnull
    @Override
    public VideoCacheManager getCacheManager() {
        return mCacheManager;
    }

    @Nonnull
    @Override
    public SmoothStreamingContentEventAdapter getContentEventAdapter() {
        return mContentEventAdapter;
    }

    @Nonnull
    @Override
    public ContentManagementEventBus getContentManagementEventBus() {
        return mContentManagementEventBus;
    }

    @Nonnull
    @Override
    public ContentSessionFactory getContentSessionFactory() {
        return mContentSessionFactory;
    }

    @Nonnull
    @Override
    public AVODContentUrlPolicyManager getContentUrlPolicyManager() {
        return mContentUrlPolicyManager;
    }

    @Nonnull
    @Override
    public DiagnosticDataCollector getDataCollector() {
        return mDataCollector;
    }

    @Nonnull
    @Override
    public PVDownloadManagerPlayerShim getDownloadManager() {
        // Returns the holder proxy captured at construction, not a fresh lookup.
        return mUserDownloadManager;
    }

    @Nonnull
    @Override
    public DownloadService getDownloadService() {
        return mDownloadService;
    }

    @Nonnull
    @Override
    public BaseDrmSystem getDrmSystem() {
        return mDrmSystem;
    }

    @Nonnull
    @Override
    public SmoothStreamingVideoPresentationEventReporter getEventReporter() {
        return mEventReporter;
    }

    @Nonnull
    @Override
    public ExecutorService getExecutor() {
        return mExecutor;
    }

    @Nonnull
    @Override
    public IdentityShim getIdentity() {
        return mIdentity;
    }

    @Nonnull
    @Override
    public DrmLicenseAcquirer getLicenseAcquirer() {
        return mLicenseAcquirer;
    }

    @Nonnull
    @Override
    public LifecycleProfiler getLifecycleProfiler() {
        return mLifecycleProfiler;
    }

    @Nonnull
    @Override
    public LiveWindowDuration getLiveWindowDuration() {
        return mLiveWindowDuration;
    }

    @Override
    @Nonnull
    public PlaybackMediaEventReporters getMediaEventReporters() {
        // Combined set. It is the same instance held by mPlayerHealthReporter, so callers and the
        // health reporter share one reporter set.
        return mPlaybackMediaEventReporters;
    }

    @Nonnull
    @Override
    @Deprecated
    public PlaybackMediaEventReporters getMediaEventReportersAd() {
        // Deprecated, but still built on every construction; returns the ad-only set, which holds
        // no content bus or playback transport.
        return mPlaybackMediaEventReportersAd;
    }

    @Nonnull
    @Override
    @Deprecated
    public PlaybackMediaEventReporters getMediaEventReportersMain() {
        // Deprecated; returns the set with no ad transport.
        return mPlaybackMediaEventReportersMain;
    }

    @Nonnull
    @Override
    public PlaybackConfig getPlaybackConfig() {
        return mPlaybackConfig;
    }

    @Nonnull
    @Override
    public PlaybackEventTransport getPlaybackEventTransport() {
        return mPlaybackEventTransport;
    }

    @Nonnull
    @Override
    public PlaybackSessionFailureManager getPlaybackSessionFailureManager() {
        return mPlaybackSessionFailureManager;
    }

    @Nonnull
    @Override
    public PlaybackSupportEvaluator getPlaybackSupportEvaluator() {
        // Name differs from the field: returns mPlaybackEvaluator.
        return mPlaybackEvaluator;
    }

    @Nonnull
    @Override
    public PlayerHealthReporter getPlayerHealthReporter() {
        // Built in the constructor from the content bus, mEventReporter and the combined reporter
        // set rather than passed in, so callers cannot substitute their own.
        return mPlayerHealthReporter;
    }

    @Nonnull
    @Override
    public PmetAcquisitionEventListener getPmetAcquisitionEventListener() {
        return mPmetAcquisitionEventListener;
    }

    @Nonnull
    @Override
    public MediaProfiler getProfiler() {
        return mProfiler;
    }

    @Nonnull
    @Override
    public RendererSchemeController getRendererSchemeController() {
        return mRendererSchemeController;
    }

    @Nonnull
    @Override
    public SonarEventAdapter getSonarEventAdapter() {
        // Returns the adapter built from the video specification, content bus and playback
        // transport given to the constructor.
        return mSonarEventAdapter;
    }

    @Nonnull
    @Override
    public SubtitlesEngine getSubtitlesEngine() {
        return mSubtitlesEngine;
    }

    @Nonnull
    @Override
    public TimelineMonitor getTimelineMonitor() {
        return mTimelineMonitor;
    }

    @Nonnull
    @Override
    public VideoPlaybackEngineFactory getVideoPlaybackEngineFactory() {
        return mVideoPlaybackEngineFactory;
    }

    @Nonnull
    @Override
    public VideoPlayerLifecyleEventHandler getVideoPlayerLifecyleEventHandler() {
        // Like every getter here, returns a field assigned once in the constructor, with no
        // locking, copying or lazy creation. Each result is non-null because every field passed
        // checkNotNull, except mPlayerHealthReporter, which comes from new.
        return mVideoPlayerLifecyleEventHandler;
    }
}
