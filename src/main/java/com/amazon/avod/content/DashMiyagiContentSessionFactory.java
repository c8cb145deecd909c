/*
 * Session factory for DASH content that builds its parts over one shared native library loader. It
 * gives the base factory a fragment parser, a DASH manifest parser and a heuristics provider, all
 * made here, along with the injected services and stores.
 */
package com.amazon.avod.content;

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.dash.DashMiyagiHeuristicsProvider;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.smoothstream.dash.CVBRSupportedFragmentParser;
import com.amazon.avod.smoothstream.dash.DashManifestParser;

import javax.annotation.Nonnull;

/**
 * DASH session factory whose heuristics take the settings synchronized from the service
 * (Miyagi), merged over the local ones.
 */
public class DashMiyagiContentSessionFactory extends ContentSessionFactoryBase {
    /**
     * The parameters marked Nonnull are not checked here; they go straight to the base
     * constructor.
     */
    public DashMiyagiContentSessionFactory(@Nonnull final NetworkHistoryManager networkHistoryManager,
            @Nonnull final MediaSystemSharedContext sharedContext,
            @Nonnull final DownloadService downloadService,
            @Nonnull final FileSystem fileSystem,
            @Nonnull final MediaProfiler mediaProfiler,
            @Nonnull final SmoothStreamingContentStore contentStore,
            @Nonnull final PlaybackNativeLibrariesLoader libraryLoader,
            @Nonnull final RendererSchemeController rendererSchemeController,
            @Nonnull final FileBackedContentStore liveUncommittedContentStore) {
        // The same libraryLoader goes to the base and to all three new parts. The fragment parser
        // also reads the shared SmoothStreamingPlaybackConfig.INSTANCE. New parser and heuristics
        // objects are made for each factory, and the live uncommitted store is passed last,
        // separate from contentStore.
        super(networkHistoryManager, sharedContext, downloadService, fileSystem, mediaProfiler, contentStore,
                libraryLoader, rendererSchemeController,
                new CVBRSupportedFragmentParser(libraryLoader, SmoothStreamingPlaybackConfig.INSTANCE),
                new DashManifestParser(libraryLoader), new DashMiyagiHeuristicsProvider(libraryLoader),
                liveUncommittedContentStore);
    }
}
