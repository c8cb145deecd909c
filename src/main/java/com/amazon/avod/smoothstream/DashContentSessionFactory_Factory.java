/*
 * Dependency-injection factory that creates a new DashContentSessionFactory on each get call,
 * using ten providers captured at construction. The constructor receives the providers in the same
 * order as the DashContentSessionFactory constructor parameters. The fields are only declared in a
 * different order. get asks each provider once per call, so a provider that creates objects
 * supplies fresh dependencies to each new factory.
 */
package com.amazon.avod.smoothstream;

import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.singlefile.SingleFileContentStore;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.support.RendererSchemeController;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Implements the raw Factory type, so get returns Object and callers must cast the result to
 * DashContentSessionFactory.
 */
public final class DashContentSessionFactory_Factory implements Factory {
    public final Provider<FileBackedContentStore> fileBackedContentStoreProvider;
    public final Provider<SmoothStreamingContentStore> contentStoreProvider;
    public final Provider<DownloadService> downloadServiceProvider;
    public final Provider<FileSystem> fileSystemProvider;
    public final Provider<PlaybackNativeLibrariesLoader> libraryLoaderProvider;
    public final Provider<MediaProfiler> mediaProfilerProvider;
    public final Provider<NetworkHistoryManager> networkHistoryManagerProvider;
    public final Provider<RendererSchemeController> rendererSchemeControllerProvider;
    public final Provider<MediaSystemSharedContext> sharedContextProvider;
    public final Provider<SingleFileContentStore> singleFileContentStoreProvider;

    /**
     * Callers must pass providers in exactly this order, which mirrors the session factory's
     * constructor. Each provider is stored as given, and none is asked for a value until get runs.
     */
    public DashContentSessionFactory_Factory(Provider<NetworkHistoryManager> networkHistoryManagerProvider, Provider<MediaSystemSharedContext> sharedContextProvider, Provider<DownloadService> downloadServiceProvider, Provider<FileSystem> fileSystemProvider, Provider<MediaProfiler> mediaProfilerProvider, Provider<SmoothStreamingContentStore> contentStoreProvider, Provider<PlaybackNativeLibrariesLoader> libraryLoaderProvider, Provider<RendererSchemeController> rendererSchemeControllerProvider, Provider<FileBackedContentStore> fileBackedContentStoreProvider, Provider<SingleFileContentStore> singleFileContentStoreProvider) {
        this.networkHistoryManagerProvider = networkHistoryManagerProvider;
        this.sharedContextProvider = sharedContextProvider;
        this.downloadServiceProvider = downloadServiceProvider;
        this.fileSystemProvider = fileSystemProvider;
        this.mediaProfilerProvider = mediaProfilerProvider;
        this.contentStoreProvider = contentStoreProvider;
        this.libraryLoaderProvider = libraryLoaderProvider;
        this.rendererSchemeControllerProvider = rendererSchemeControllerProvider;
        this.fileBackedContentStoreProvider = fileBackedContentStoreProvider;
        this.singleFileContentStoreProvider = singleFileContentStoreProvider;
    }

    @Override
    public Object get() {
        // Each call resolves every provider in constructor-parameter order and builds a new
        // session factory. That factory then builds its own parsers and heuristics provider from
        // the library loader obtained here.
        return new DashContentSessionFactory(this.networkHistoryManagerProvider.get(), this.sharedContextProvider.get(), this.downloadServiceProvider.get(), this.fileSystemProvider.get(), this.mediaProfilerProvider.get(), this.contentStoreProvider.get(), this.libraryLoaderProvider.get(), this.rendererSchemeControllerProvider.get(), this.fileBackedContentStoreProvider.get(), this.singleFileContentStoreProvider.get());
    }
}
