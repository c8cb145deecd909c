/*
 * Builds content sessions by giving ContentSessionFactoryBase the collaborators injected here plus
 * three components made in the constructor: a fragment parser, a manifest parser and a heuristics
 * provider. All three are built from the same nativeLibrariesLoader that the base class also
 * receives. The class adds no methods of its own, so all session behaviour comes from the base
 * class.
 */
package com.amazon.avod.content;

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.adroit.SmoothStreamManifestParser;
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
import com.amazon.avod.playback.smoothstream.rubymanifestparser.RubyManifestParser;
import com.amazon.avod.smoothstream.dash.CVBRSupportedFragmentParser;

import javax.annotation.Nonnull;

/**
 * Smooth streaming DASH heuristics based session factory. Uses Miyagi heuristics
 * for recommending quality.
 */
public class SmoothStreamingDashHeuristicsContentSesionFactory extends ContentSessionFactoryBase {

    /**
     * Each argument goes to the base constructor in the order received, except
     * liveUncommittedContentStore, which moves to the end after the three components built here.
     */
    public SmoothStreamingDashHeuristicsContentSesionFactory(@Nonnull final NetworkHistoryManager networkHistoryManager,
            @Nonnull final MediaSystemSharedContext mediaSystemSharedContext,
            @Nonnull final DownloadService downloadService,
            @Nonnull final FileSystem fileSystem,
            @Nonnull final MediaProfiler mediaProfiler,
            @Nonnull final SmoothStreamingContentStore contentStore,
            @Nonnull final PlaybackNativeLibrariesLoader nativeLibrariesLoader,
            @Nonnull final RendererSchemeController rendererSchemeController,
            @Nonnull final FileBackedContentStore liveUncommittedContentStore) {
        // A new fragment parser, manifest parser and heuristics provider are made for each factory
        // instance. The fragment parser reads the shared SmoothStreamingPlaybackConfig.INSTANCE
        // rather than a config passed by the caller, and the manifest parser wraps a
        // RubyManifestParser.
        super(networkHistoryManager, mediaSystemSharedContext, downloadService, fileSystem, mediaProfiler,
                contentStore, nativeLibrariesLoader, rendererSchemeController,
                new CVBRSupportedFragmentParser(nativeLibrariesLoader, SmoothStreamingPlaybackConfig.INSTANCE),
                new SmoothStreamManifestParser(new RubyManifestParser(nativeLibrariesLoader)),
                new DashMiyagiHeuristicsProvider(nativeLibrariesLoader), liveUncommittedContentStore);
    }
}
