/*
 * Builds one fully wired SmoothStreamingContentSession for each playback request. The constructor
 * captures the injected services and reads configuration singletons once, and every session this
 * factory creates shares them. newContentSession then resolves per-session heuristics, a content
 * writer and the device capability, builds the manifest and PSSH acquirers, protocol, accessor and
 * clamper factories and a performance monitor around them, and constructs the session before
 * calling initialize on it. Each session also gets its own manifest-refresh executor, live-cache
 * executor and app uid from the helper methods. newSingleFileContentSession is not supported at
 * this level and throws.
 */
package com.amazon.avod.content;

import android.content.pm.PackageManager;

import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingDeviceCapabilityConfig;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackPerformanceConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.downloading.ContentAccessorFactory;
import com.amazon.avod.content.downloading.DefaultContentQualityConfiguration;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.performance.NoOpPerformanceMonitor;
import com.amazon.avod.content.performance.PerformanceMonitor;
import com.amazon.avod.content.performance.SmoothStreamingPerformanceMonitor;
import com.amazon.avod.content.readytowatch.ReadyToWatchFactory;
import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.content.smoothstream.PlaybackSessionProtocolFactory;
import com.amazon.avod.content.smoothstream.StreamSelector;
import com.amazon.avod.content.smoothstream.manifest.ManifestParser;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestAcquirerFactory;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestAcquirerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.PsshFragmentAcquirer;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.SingleFragmentContentStore;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.WriterScopedContentStore;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrlSelectorFactory;
import com.amazon.avod.content.urlvending.ContentUrlSwitchingPolicyFactory;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.framework.resources.SurgingBufferPool;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nonnull;

/**
 * Base implementation of ContentSessionFactory.
 */
public abstract class ContentSessionFactoryBase implements ContentSessionFactory {

    /**
     * Public final fields assigned once in the constructor and shared by every session this
     * factory builds; some hold the injected collaborators and the rest hold configuration
     * singletons or objects the constructor creates.
     */
    public final MediaSystemSharedContext mSharedContext;
    public final DownloadService mDownloadService;
    public final FileSystem mFileSystem;
    public final MediaProfiler mMediaProfiler;
    public final SmoothStreamingPlaybackConfig mPlaybackConfig;
    public final SmoothStreamingPlaybackPerformanceConfig mSmoothStreamingPerfConfig;
    public final SmoothStreamingDeviceCapabilityConfig mDeviceCapsConfig;
    public final DefaultQualityConfiguration mDefaultQualityConfig;
    public final SmoothStreamingContentStore mContentStore;
    public final PlaybackNativeLibrariesLoader mLibraryLoader;
    public final RendererSchemeController mRendererSchemeController;
    public final NetworkHistoryManager mNetworkHistoryManager;
    public final ContentUrlSelectorFactory mContentUrlSelectorFactory;
    public final Mp4FragmentParser mMp4FragmentParser;
    public final ReadyToWatchFactory mRtwFactory;
    public final SmoothStreamingHeuristicConfig mHeuristicsConfig;
    public final ManifestParser mManifestParser;
    public final HeuristicsProvider mHeuristicsProvider;
    public final LiveStreamingPlaybackConfig mLiveStreamingPlaybackConfig;
    public final FileBackedContentStore mFileBackedContentStore;

    /**
     * The order of assignments matters in two places: mRtwFactory reads mDefaultQualityConfig and
     * mPlaybackConfig, and mHeuristicsConfig reads the device configuration through
     * mSharedContext. Both of those fields must be set before these two lines run, or the
     * factories receive null.
     */
    public ContentSessionFactoryBase(
            @Nonnull final NetworkHistoryManager networkHistoryManager,
            @Nonnull final MediaSystemSharedContext sharedContext,
            @Nonnull final DownloadService downloadService,
            @Nonnull final FileSystem fileSystem,
            @Nonnull final MediaProfiler mediaProfiler,
            @Nonnull final SmoothStreamingContentStore contentStore,
            @Nonnull final PlaybackNativeLibrariesLoader libraryLoader,
            @Nonnull final RendererSchemeController rendererSchemeController,
            @Nonnull final Mp4FragmentParser mp4FragmentParser,
            @Nonnull final ManifestParser manifestParser,
            @Nonnull final HeuristicsProvider heuristicsProvider,
            @Nonnull final FileBackedContentStore fileBackedContentStore) {

        mPlaybackConfig = SmoothStreamingPlaybackConfig.INSTANCE;
        mSmoothStreamingPerfConfig = SmoothStreamingPlaybackPerformanceConfig.INSTANCE;
        mDeviceCapsConfig = SmoothStreamingDeviceCapabilityConfig.INSTANCE;
        // One quality configuration per factory, handed to the ready-to-watch factory, the
        // protocol factory and every session's accessor factory, so all of them see the same
        // defaults.
        mDefaultQualityConfig = new DefaultContentQualityConfiguration();
        mContentUrlSelectorFactory = new ContentUrlSelectorFactory();
        mLiveStreamingPlaybackConfig = LiveStreamingPlaybackConfig.SingletonHolder.INSTANCE;
        mSharedContext = sharedContext;
        mDownloadService = downloadService;
        mFileSystem = fileSystem;
        mMediaProfiler = mediaProfiler;
        mContentStore = contentStore;
        mLibraryLoader = libraryLoader;
        mRendererSchemeController = rendererSchemeController;
        mNetworkHistoryManager = networkHistoryManager;
        mMp4FragmentParser = mp4FragmentParser;
        mManifestParser = manifestParser;
        // Needs mDefaultQualityConfig and mPlaybackConfig, which are assigned above.
        mRtwFactory = new ReadyToWatchFactory(mDefaultQualityConfig, mPlaybackConfig);
        // Reads the device configuration through mSharedContext, so it must run after
        // mSharedContext is assigned.
        mHeuristicsConfig = SmoothStreamingHeuristicConfig.getInstance(
                mSharedContext.getDeviceConfiguration());
        mHeuristicsProvider = heuristicsProvider;
        mFileBackedContentStore = fileBackedContentStore;
    }

    /**
     * Each call returns a new scheduled executor named LiveCacheTicker. Its single thread means
     * tasks scheduled on it never run concurrently. newContentSession calls this once per session,
     * so sessions do not share the ticker.
     */
    public ScheduledExecutorService createLiveCacheExecutor() {
        final ScheduledExecutorBuilder builder = ScheduledExecutorBuilder.newBuilder("LiveCacheTicker");
        builder.withProfilerTraceLevel(Profiler.TraceLevel.VERBOSE);
        builder.withFixedThreadPoolSize(1);
        return builder.build();
    }

    /**
     * Each call builds a new executor whose pool size is getManifestRefreshThreads from the
     * playback config. newContentSession creates one per session and hands it to the session for
     * manifest refreshes.
     */
    public ScheduledExecutorService createManifestAcquirerExecutor() {
        final ScheduledExecutorBuilder builder =
                ScheduledExecutorBuilder.newBuilderFor("ManifestAcquirer");
        builder.withFixedThreadPoolSize(mPlaybackConfig.getManifestRefreshThreads());
        builder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
        return builder.build();
    }

    /**
     * Looks up the ApplicationInfo of the app's own package and returns its uid. If the package
     * manager throws NameNotFoundException, the catch swallows it and the caller receives -1
     * instead.
     */
    public int getAppUid() {
        int uid = -1;

        final String packageName = mSharedContext.getAppContext().getPackageName();
        try {
            uid = mSharedContext.getAppContext().getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (final PackageManager.NameNotFoundException e) {
            // never should happen
        }
        return uid;
    }

    /**
     * Wires and initializes a streaming session. Per-session objects such as the writer,
     * acquirers, factories, monitor and executors are created fresh on each call. Factory-level
     * config, parsers and stores are shared across calls. If the renderer scheme reports no device
     * capability, this throws before any acquirer is built.
     */
    @Override
    @Nonnull
    public ContentSession newContentSession(
            @Nonnull final VideoSpecification videoSpecification,
            @Nonnull final File dataDirectory,
            @Nonnull final ContentSessionType type,
            @Nonnull final AudioVideoUrls streams,
            @Nonnull final DrmScheme drmScheme,
            @Nonnull final RendererSchemeType rendererSchemeType,
            @Nonnull final LifecycleProfiler lifecycleProfiler,
            @Nonnull final LiveWindowDuration liveWindowDuration,
            @Nonnull final String playbackSessionId,
            @Nonnull final ContentManagementEventBus eventBus,
            @Nonnull final PlaybackEventReporter playbackEventReporter,
            @Nonnull final ManifestCapturerInterface manifestCapturer) {
        // Heuristics depend on the content type and on any playback settings override carried by
        // the streams. Code further down checks heuristics for null before using it, so a null
        // result is tolerated there.
        final Heuristics heuristics = mHeuristicsProvider.get(videoSpecification.mContentType, streams.mPlaybackSettingsOverride);
        final ContentSessionConfiguration.Builder contentSessionConfigBuilder = ContentSessionConfiguration.newBuilder();
        // Merges the global playback, heuristic and live configs with this session's heuristics
        // into one immutable ContentSessionConfiguration. That configuration is later shared by
        // the accessor factory and the quality clamper factory.
        contentSessionConfigBuilder.setFromConfig(
                mPlaybackConfig,
                mHeuristicsConfig,
                heuristics,
                mLiveStreamingPlaybackConfig);
        final ContentSessionConfiguration contentSessionConfig = contentSessionConfigBuilder.build();

        DLog.logf("newContentSession called for:%s", videoSpecification);

        final WriterScopedContentStore contentWriter;
        // A live stream with baseline deletion enabled wraps the shared store in
        // SingleFragmentContentStore. Any other case writes straight into mContentStore. Either
        // way, the single WriterScopedContentStore built here is shared by the manifest acquirer,
        // both PSSH acquirers, the accessor factory and the session.
        if (videoSpecification.isLiveStream() &&
                mPlaybackConfig.mDeleteBaselineAfterDownloadingUpgradeInLiveStreaming.getValue()) {
            contentWriter = new WriterScopedContentStore(new SingleFragmentContentStore(mContentStore));
        } else {
            contentWriter = new WriterScopedContentStore(mContentStore);
        }

        // The capability detector depends on both the renderer scheme type and the DRM scheme. The
        // same detector is later given to the StreamSelector.
        final DeviceCapabilityDetector deviceCapabilityDetector = mRendererSchemeController
                .getRendererScheme(rendererSchemeType, drmScheme).getCapabilityDetector();
        final DeviceCapability deviceCapability = deviceCapabilityDetector.getDeviceCapability();

        /*
         * If the device capability is null, this is most likely due to a timeout occurring while
         * waiting for the native libraries to load.
         */
        Preconditions.checkNotNull(deviceCapability,
                "Loading native libraries timed out. Device capabilities object is null.");

        // Unlike the acquirers, the selector is given the file-backed store rather than this
        // session's contentWriter.
        final StreamSelector streamSelector = new StreamSelector(mFileBackedContentStore, mPlaybackConfig,
                deviceCapabilityDetector);

        // The isLiveStream flag lets the factory singleton pick the acquirer variant. The acquirer
        // writes manifests through contentWriter and passes them to manifestCapturer.
        final ManifestAcquirerInterface manifestAcquirer = ManifestAcquirerFactory.INSTANCE.getManifestAcquirer(mDownloadService, eventBus,
                mMediaProfiler, contentWriter, mManifestParser, manifestCapturer, videoSpecification.isLiveStream());
        // Video and audio PSSH acquirers are two separate instances built from identical
        // arguments, so each keeps its own state while writing through the same contentWriter.
        final PsshFragmentAcquirer videoPsshAcquirer = new PsshFragmentAcquirer(mDownloadService, eventBus, mMediaProfiler,
                contentWriter, mMp4FragmentParser, drmScheme);

        /*
         * The audio PSSH acquirer shares the same configuration as the video PSSH acquirer.
         */
        final PsshFragmentAcquirer audioPsshAcquirer = new PsshFragmentAcquirer(mDownloadService, eventBus, mMediaProfiler,
                contentWriter, mMp4FragmentParser, drmScheme);
        // The protocol factory gets the fragment parser, configs, event bus, DRM scheme, event
        // reporter and app context it needs to create playback session protocols.
        final PlaybackSessionProtocolFactory protocolFactory = new PlaybackSessionProtocolFactory(
            mMp4FragmentParser, mPlaybackConfig, mDefaultQualityConfig, eventBus, drmScheme, playbackEventReporter,
                    mSharedContext.getAppContext()
        );

        // Each session gets its own SurgingBufferPool(2) and the shared executor service from
        // mSharedContext. The heuristics playback config is passed as null when no heuristics were
        // resolved.
        final ContentAccessorFactory contentAccessorFactory = new ContentAccessorFactory(
                eventBus, mDefaultQualityConfig, mDownloadService,
                mSharedContext.getExecutorService(), mFileSystem, mMp4FragmentParser, contentWriter,
                mNetworkHistoryManager, deviceCapability, contentSessionConfig,
                mHeuristicsConfig, new SurgingBufferPool(2),
                (heuristics != null) ? heuristics.getHeuristicsPlaybackConfig() : null);

        final QualityLevelClamperFactory qualityLevelClamperFactory =
                new QualityLevelClamperFactory(contentSessionConfig);

        /*
         * Determine which performance monitor to use this session. If configured to use the
         * legacy performance monitor, a SmoothStreamingPerformanceMonitor instance will be
         * created. Else, a NoOpPerformanceMonitor instance will be instantiated. A
         * NoOpPerformanceMonitor instance acts as a placeholder so that the content session logic
         * is the same regardless of the monitor chosen.
         */
        final PerformanceMonitor performanceMonitor;
        // The choice depends on whether the stream is live. The legacy branch needs the
        // deviceCapability that was checked for null above.
        if (mPlaybackConfig.shouldUseLegacyPerformanceMonitor(videoSpecification.isLiveStream())) {
            performanceMonitor = new SmoothStreamingPerformanceMonitor(
                    mSmoothStreamingPerfConfig,
                    mDeviceCapsConfig,
                    deviceCapability);
        } else {
            performanceMonitor = new NoOpPerformanceMonitor();
        }

        // This line calls both executor factories and getAppUid, so each session owns a fresh
        // manifest-acquirer executor and live-cache executor and receives the app uid, which is -1
        // if the lookup failed.
        final SmoothStreamingContentSession contentSession =
                new SmoothStreamingContentSession(mNetworkHistoryManager, eventBus,
                        contentAccessorFactory, manifestAcquirer, videoPsshAcquirer, audioPsshAcquirer,
                        protocolFactory, mRtwFactory, streamSelector, mMediaProfiler,
                        contentWriter, qualityLevelClamperFactory, mLibraryLoader,
                        mContentUrlSelectorFactory, new ContentUrlSwitchingPolicyFactory(),
                        performanceMonitor, heuristics,
                        mPlaybackConfig, mLiveStreamingPlaybackConfig,
                        lifecycleProfiler, liveWindowDuration, createManifestAcquirerExecutor(), playbackEventReporter,
                        manifestCapturer, getAppUid(), createLiveCacheExecutor());
        // The session is initialized here, before it is returned, so callers always receive it
        // initialized. The manifest parser and per-request arguments are passed here rather than
        // to the constructor.
        contentSession.initialize(videoSpecification, type, streams, dataDirectory, drmScheme,
                playbackSessionId,  mManifestParser);
        return contentSession;
    }

    /**
     * Always throws UnsupportedOperationException. A subclass that supports single-file playback
     * must override this method.
     */
    @Nonnull
    @Override
    public ContentSession newSingleFileContentSession(@Nonnull final VideoSpecification videoSpecification,
                                                      @Nonnull final File dataDirectory,
                                                      @Nonnull final ContentSessionType type,
                                                      @Nonnull final AudioVideoUrls streams,
                                                      @Nonnull final DrmScheme drmScheme,
                                                      @Nonnull final RendererSchemeType rendererSchemeType,
                                                      @Nonnull final LifecycleProfiler lifecycleProfiler,
                                                      @Nonnull final ContentManagementEventBus eventBus,
                                                      @Nonnull final PlaybackEventReporter playbackEventReporter,
                                                      @Nonnull final ManifestCapturerInterface manifestCapturer) {
        throw new UnsupportedOperationException();
    }

}
