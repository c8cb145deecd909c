/*
 * Builds playback sessions for content held in one local file. The constructor hands DASH-specific
 * fragment, manifest and heuristics components to the base factory and keeps a
 * SingleFileContentStore. newSingleFileContentSession looks up device capability and heuristics,
 * builds one configuration, and wraps the single-file store once per session. It then assembles
 * manifest and PSSH acquisition, fragment access, quality clamping and performance monitoring
 * around that store, passes everything to a SmoothStreamingContentSession and initializes it for
 * progressive playback. DashContentSessionFactory_Factory creates instances for dependency
 * injection.
 */
package com.amazon.avod.smoothstream;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.ContentSessionFactoryBase;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.SmoothStreamingContentSession;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.downloading.ContentAccessorFactory;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.performance.NoOpPerformanceMonitor;
import com.amazon.avod.content.performance.PerformanceMonitor;
import com.amazon.avod.content.performance.SmoothStreamingPerformanceMonitor;
import com.amazon.avod.content.smoothstream.PlaybackSessionProtocolFactory;
import com.amazon.avod.content.smoothstream.StreamSelector;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestAcquirerFactory;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestAcquirerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.PsshFragmentAcquirer;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.LegacyDownloadCompatibleContentStore;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.WriterScopedContentStore;
import com.amazon.avod.content.smoothstream.storage.singlefile.SingleFileContentStore;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrlSwitchingPolicyFactory;
import com.amazon.avod.dash.DashHeuristicsProvider;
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
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.smoothstream.dash.CVBRSupportedFragmentParser;
import com.amazon.avod.smoothstream.dash.DashManifestParser;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Collections;

import javax.annotation.Nonnull;

/**
 * This class is responsible for creating DASH content sessions for local content playback.
 */
public class DashContentSessionFactory extends ContentSessionFactoryBase {

    /**
     * Source store for every session this factory builds; each session gets its own wrapper around
     * it.
     */
    public final SingleFileContentStore mSingleFileContentStore;

    // The DASH fragment parser, manifest parser and heuristics provider are created here from the library loader
    public DashContentSessionFactory(
            NetworkHistoryManager networkHistoryManager,
            MediaSystemSharedContext sharedContext,
            DownloadService downloadService,
            FileSystem fileSystem,
            MediaProfiler mediaProfiler,
            SmoothStreamingContentStore contentStore,
            PlaybackNativeLibrariesLoader libraryLoader,
            RendererSchemeController rendererSchemeController,
            FileBackedContentStore fileBackedContentStore,
            SingleFileContentStore singleFileContentStore) {
        // The fragment parser, manifest parser and heuristics provider are created once per
        // factory instance, not once per session, each from the same library loader.
        super(networkHistoryManager, sharedContext, downloadService, fileSystem, mediaProfiler, contentStore, libraryLoader, rendererSchemeController,
                new CVBRSupportedFragmentParser(libraryLoader, SmoothStreamingPlaybackConfig.INSTANCE), new DashManifestParser(libraryLoader), new DashHeuristicsProvider(libraryLoader), fileBackedContentStore);
        mSingleFileContentStore = singleFileContentStore;
    }

    @Override
    public ContentSession newSingleFileContentSession(
            @Nonnull final VideoSpecification videoSpecification,
            @Nonnull final File contentFile,
            @Nonnull final ContentSessionType contentSessionType,
            @Nonnull final AudioVideoUrls audioVideoUrls,
            @Nonnull final DrmScheme drmScheme,
            @Nonnull final RendererSchemeType rendererSchemeType,
            @Nonnull final LifecycleProfiler lifecycleProfiler,
            @Nonnull final ContentManagementEventBus eventBus,
            @Nonnull final PlaybackEventReporter playbackEventReporter,
            @Nonnull final ManifestCapturerInterface manifestCapturer) {

        // The detector depends on the combination of renderer type and DRM scheme. The same
        // detector is reused by the audio stream selector below.
        DeviceCapabilityDetector deviceCapabilityDetector = mRendererSchemeController.getRendererScheme(rendererSchemeType, drmScheme)
                .getCapabilityDetector();
        DeviceCapability deviceCapability = deviceCapabilityDetector.getDeviceCapability();

        // A null capability fails the call with a NullPointerException carrying this message
        // before any session component is built.
        Preconditions.checkNotNull(deviceCapability,
                "Loading native libraries timed out. Device capabilities object is null.");
        DeviceCapability capability = deviceCapability;
        DLog.logf("newContentSession called for:%s", videoSpecification);

        // The audio stream selector reads from the file-backed store, not from the single-file
        // store wrapped below.
        final StreamSelector audioStreamSelector =
                new StreamSelector(mFileBackedContentStore, mPlaybackConfig, deviceCapabilityDetector);
        // heuristics may be null
        final Heuristics heuristics = mHeuristicsProvider.get(videoSpecification.mContentType, Collections.emptyMap());
        // The configuration combines the playback, heuristics and live-streaming configs with the
        // heuristics found above. One instance is shared by the content accessor factory and the
        // quality clamper factory.
        final ContentSessionConfiguration.Builder configurationBuilder = ContentSessionConfiguration.newBuilder();
        configurationBuilder.setFromConfig(mPlaybackConfig, mHeuristicsConfig, heuristics, mLiveStreamingPlaybackConfig);
        final ContentSessionConfiguration configuration = configurationBuilder.build();

        // The single-file store is wrapped in a legacy-compatible layer, then in a writer-scoped
        // layer, and a new wrapper is made for each session. The manifest acquirer, both PSSH
        // acquirers, the content accessor factory and the session all receive this same instance.
        WriterScopedContentStore writerScopedContentStore =
                new WriterScopedContentStore(new LegacyDownloadCompatibleContentStore(mSingleFileContentStore));

        // The live-stream flag is passed to the acquirer factory, so live and on-demand
        // specifications can get different manifest acquirers.
        final ManifestAcquirerInterface manifestAcquirer =
                ManifestAcquirerFactory.INSTANCE.getManifestAcquirer(mDownloadService, eventBus, mMediaProfiler, writerScopedContentStore,
                        mManifestParser, manifestCapturer, videoSpecification.isLiveStream());

        // The audio and video PSSH acquirers are built with identical arguments, but as two
        // separate instances.
        final PsshFragmentAcquirer audioPsshFragmentAcquirer =
                new PsshFragmentAcquirer(mDownloadService, eventBus, mMediaProfiler, writerScopedContentStore, mMp4FragmentParser, drmScheme);

        final PsshFragmentAcquirer videoPsshFragmentAcquirer =
                new PsshFragmentAcquirer(mDownloadService, eventBus, mMediaProfiler, writerScopedContentStore, mMp4FragmentParser, drmScheme);

        final PlaybackSessionProtocolFactory playbackSessionProtocolFactory =
                new PlaybackSessionProtocolFactory(mMp4FragmentParser, mPlaybackConfig, mDefaultQualityConfig,
                        eventBus, drmScheme, playbackEventReporter, mSharedContext.getAppContext());
        // Two start fragments size the SurgingBufferPool handed to the accessor factory.
        final int numStartFragments = 2;
        final ContentAccessorFactory contentAccessorFactory
                = new ContentAccessorFactory(eventBus, mDefaultQualityConfig, mDownloadService, mSharedContext.getExecutorService(), mFileSystem,
                    mMp4FragmentParser, writerScopedContentStore, mNetworkHistoryManager, capability, configuration,
                    mHeuristicsConfig, new SurgingBufferPool(numStartFragments),
                    (null != heuristics) ? heuristics.getHeuristicsPlaybackConfig() : null);

        final QualityLevelClamperFactory qualityClamperFactory = new QualityLevelClamperFactory(configuration);

        // create the performance monitor if we need to
        PerformanceMonitor perfMon;
        // The live-stream flag decides whether the legacy monitor is used. Otherwise a no-op
        // monitor is used, so the session never receives a null monitor.
        final boolean usePerformanceMonitor = mPlaybackConfig.shouldUseLegacyPerformanceMonitor(videoSpecification.isLiveStream());
        if (usePerformanceMonitor) {
            perfMon = new SmoothStreamingPerformanceMonitor(mSmoothStreamingPerfConfig, mDeviceCapsConfig, capability);
        } else {
            perfMon = new NoOpPerformanceMonitor();
        }

        // Arguments are positional and must follow the session constructor's order. The
        // manifest-acquirer and live-cache executors are created fresh for each session.
        final SmoothStreamingContentSession contentSession = new SmoothStreamingContentSession(
                mNetworkHistoryManager,
                eventBus,
                contentAccessorFactory,
                manifestAcquirer,
                audioPsshFragmentAcquirer,
                videoPsshFragmentAcquirer,
                playbackSessionProtocolFactory,
                mRtwFactory,
                audioStreamSelector,
                mMediaProfiler,
                writerScopedContentStore,
                qualityClamperFactory,
                mLibraryLoader,
                mContentUrlSelectorFactory,
                new ContentUrlSwitchingPolicyFactory(),
                perfMon,
                heuristics,
                mPlaybackConfig,
                mLiveStreamingPlaybackConfig,
                lifecycleProfiler,
                null,
                createManifestAcquirerExecutor(),
                playbackEventReporter,
                manifestCapturer,
                getAppUid(),
                createLiveCacheExecutor());

        // Single file content is initialized for progressive playback
        contentSession.initialize(videoSpecification, ContentSessionType.PROGRESSIVE_PLAYBACK,
                audioVideoUrls, contentFile, drmScheme, null, mManifestParser);

        // The returned session is already initialized as PROGRESSIVE_PLAYBACK with the given file,
        // URLs and DRM scheme, whatever contentSessionType argument was passed.
        return contentSession;
    }
}
