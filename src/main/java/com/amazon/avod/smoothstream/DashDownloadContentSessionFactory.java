/*
 * Builds download sessions for MPEG DASH content whose media is written into one shared
 * single-file content store. The constructor hands the base class a DASH fragment parser, a DASH
 * manifest parser and a DASH heuristics provider, and it keeps the single-file store for later
 * use. Each call to newSingleFileContentSession first resolves the device capability detector and
 * the session configuration. It then wraps the shared store and gives that one wrapper to the
 * manifest acquirer, the PSSH acquirer and the BackgroundDownloadContentSession. Finally it fills
 * in the session's per-call fields. The factory's collaborators are shared by every session it
 * makes, while each call builds its own acquirers, selector, wrapper and session.
 */
package com.amazon.avod.smoothstream;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.ContentSessionFactoryBase;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.SmoothStreamingContentSessionEventTranslator;
import com.amazon.avod.content.backgrounddownload.BackgroundDownloadContentSession;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.StreamSelector;
import com.amazon.avod.content.smoothstream.manifest.ManifestParser;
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
import com.amazon.avod.dash.DashBackgroundDownloadHeuristicsProvider;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.smoothstream.dash.CVBRSupportedFragmentParser;
import com.amazon.avod.smoothstream.dash.DashManifestParser;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;

/**
 * Content session factory that uses a DownloadService and MPEG DASH
 * protocol to construct instances of BackgroundDownloadContentSession.
 */
public class DashDownloadContentSessionFactory extends ContentSessionFactoryBase {

    /**
     * Single file content store that backs the download sessions.
     */
    public final SingleFileContentStore mSingleFileContentStore;

    /**
     * The first eight arguments go straight to the base class. The DASH-specific parsers and
     * heuristics provider are not injected; they are built here from the same library loader, so
     * each factory instance owns its own set.
     */
    public DashDownloadContentSessionFactory(final NetworkHistoryManager networkHistoryManager,
                                             final MediaSystemSharedContext sharedContext,
                                             final DownloadService downloadService,
                                             final FileSystem fileSystem,
                                             final MediaProfiler mediaProfiler,
                                             final SmoothStreamingContentStore contentStore,
                                             final PlaybackNativeLibrariesLoader libraryLoader,
                                             final RendererSchemeController rendererSchemeController,
                                             final FileBackedContentStore fileBackedContentStore,
                                             final SingleFileContentStore singleFileContentStore) {
        // The fragment parser reads its flags from SmoothStreamingPlaybackConfig.INSTANCE once,
        // when it is built, so every session from this factory parses with those same values.
        super(networkHistoryManager,
              sharedContext,
              downloadService,
              fileSystem,
              mediaProfiler,
              contentStore,
              libraryLoader,
              rendererSchemeController,
              new CVBRSupportedFragmentParser(libraryLoader, SmoothStreamingPlaybackConfig.INSTANCE),
              new DashManifestParser(libraryLoader),
              new DashBackgroundDownloadHeuristicsProvider(libraryLoader),
              fileBackedContentStore);

        // Stored only after super returns, because Java requires the super call first. It is used
        // solely by newSingleFileContentSession as the backing store for download writes.
        mSingleFileContentStore = singleFileContentStore;
    }
    
    /**
     * Returns a ready BackgroundDownloadContentSession, or throws NullPointerException when
     * videoSpec, storagePath, audioVideoUrls, drmScheme or the inherited manifest parser is null.
     */
    @Override
    public ContentSession newSingleFileContentSession(final VideoSpecification videoSpec,
                                                      final File storagePath,
                                                      final ContentSessionType contentSessionType,
                                                      final AudioVideoUrls audioVideoUrls,
                                                      final DrmScheme drmScheme,
                                                      final RendererSchemeType rendererSchemeType,
                                                      final LifecycleProfiler lifecycleProfiler,
                                                      final ContentManagementEventBus contentEventBus,
                                                      final PlaybackEventReporter playbackEventReporter,
                                                      final ManifestCapturerInterface manifestCapturer) {
        // The renderer scheme is looked up from the renderer type and DRM scheme pair, so the same
        // video can get a different capability detector under a different DRM scheme.
        final DeviceCapabilityDetector deviceCapabilityDetector =
                mRendererSchemeController.getRendererScheme(rendererSchemeType, drmScheme).getCapabilityDetector();
        final ContentSessionConfiguration.Builder configBuilder = ContentSessionConfiguration.newBuilder();
        // The configuration is rebuilt on every call from the base class's current config objects;
        // the third source is passed as null. The result is used only by the quality level clamper
        // factory below.
        configBuilder.setFromConfig(mPlaybackConfig, mHeuristicsConfig, null, mLiveStreamingPlaybackConfig);
        final ContentSessionConfiguration config = configBuilder.build();
        DLog.logf("newContentSession called for:%s", videoSpec);

        // Stream selection reads from the file-backed store, not from the single-file store that
        // receives the downloaded data.
        final StreamSelector streamSelector =
                new StreamSelector(mFileBackedContentStore,
                                   mPlaybackConfig,
                                   deviceCapabilityDetector);
        // Two wrappers sit around the shared single-file store, and this one instance is passed to
        // the manifest acquirer, the PSSH acquirer and the session, so all three write through the
        // same scope.
        final WriterScopedContentStore store = new WriterScopedContentStore(new LegacyDownloadCompatibleContentStore(mSingleFileContentStore));

        // The acquirer implementation is chosen by videoSpec.isLiveStream(). videoSpec is
        // dereferenced here, so a null videoSpec fails at this call with a NullPointerException,
        // before the explicit check further down.
        final ManifestAcquirerInterface manifestAcquirer =
                ManifestAcquirerFactory.INSTANCE.getManifestAcquirer(mDownloadService,
                                                                     contentEventBus,
                                                                     mMediaProfiler,
                                                                     store,
                                                                     mManifestParser,
                                                                     manifestCapturer,
                                                                     videoSpec.isLiveStream());

        // Uses the inherited MP4 fragment parser and this call's DRM scheme to acquire the
        // protection header fragment into the same scoped store.
        final PsshFragmentAcquirer psshAcquirer = new PsshFragmentAcquirer(mDownloadService,
                                                                     contentEventBus,
                                                                     mMediaProfiler,
                                                                     store,
                                                                     mMp4FragmentParser,
                                                                     drmScheme);
        final QualityLevelClamperFactory qualityLevelClamperFactory =
                new QualityLevelClamperFactory(config);

        // A new URL switching policy factory and a new event translator bound to this call's event
        // bus are created for each session, while the network history, URL selector factory and
        // download service are shared across sessions.
        final BackgroundDownloadContentSession contentSession =
                new BackgroundDownloadContentSession(mNetworkHistoryManager,
                        contentEventBus,
                        manifestAcquirer,
                        psshAcquirer,
                        streamSelector,
                        store,
                        qualityLevelClamperFactory,
                        mLibraryLoader,
                        mContentUrlSelectorFactory,
                        new ContentUrlSwitchingPolicyFactory(),
                        mPlaybackConfig,
                        lifecycleProfiler,
                        mDownloadService,
                        MediaQualityConfig.INSTANCE,
                        new SmoothStreamingContentSessionEventTranslator(contentEventBus),
                        getAppUid(),
                        playbackEventReporter,
                        manifestCapturer);

        // Each check throws NullPointerException carrying the given name before its field is
        // assigned, so a session is returned only when all five values are non-null.
        Preconditions.checkNotNull(videoSpec, "videoSpec");
        contentSession.mVideoSpecification = videoSpec;
        Preconditions.checkNotNull(storagePath, "storagePath");
        contentSession.mStoragePath = storagePath;
        Preconditions.checkNotNull(audioVideoUrls, "audioVideoUrls");
        contentSession.mAudioVideoUrls = audioVideoUrls;
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        contentSession.mDrmScheme = drmScheme;
        // The inherited manifest parser is copied into a local variable so that the same reference
        // is both checked and assigned.
        ManifestParser manifestParser = mManifestParser;
        Preconditions.checkNotNull(manifestParser, "manifestParser");
        contentSession.mManifestParser = manifestParser;

        return contentSession;
    }
}
