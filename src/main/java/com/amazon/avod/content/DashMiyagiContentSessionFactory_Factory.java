/*
 * Builds a DashMiyagiContentSessionFactory on demand for dependency injection. The constructor
 * only records nine Provider handles. Each call to get() then pulls one value from every provider
 * and passes the nine values to the session factory's constructor. Nothing is fetched or kept
 * between calls, so the providers alone decide which instance of each dependency a new factory
 * receives.
 */
package com.amazon.avod.content;

import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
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
 * Implements Dagger's Factory, so callers obtain the session factory through get() rather than by
 * calling its constructor directly.
 */
public final class DashMiyagiContentSessionFactory_Factory implements Factory<DashMiyagiContentSessionFactory> {
    /**
     * Each Provider field is read only inside get(). None is checked for null here, so a null
     * provider fails with a NullPointerException when get() runs, not at construction.
     */
    public final Provider<NetworkHistoryManager> networkHistoryManagerProvider;
    public final Provider<MediaSystemSharedContext> sharedContextProvider;
    public final Provider<DownloadService> downloadServiceProvider;
    public final Provider<FileSystem> fileSystemProvider;
    public final Provider<MediaProfiler> mediaProfilerProvider;
    public final Provider<SmoothStreamingContentStore> contentStoreProvider;
    public final Provider<PlaybackNativeLibrariesLoader> libraryLoaderProvider;
    public final Provider<RendererSchemeController> rendererSchemeControllerProvider;
    public final Provider<FileBackedContentStore> fileBackedContentStoreProvider;

    public DashMiyagiContentSessionFactory_Factory(Provider<NetworkHistoryManager> networkHistoryManagerProvider,
            Provider<MediaSystemSharedContext> sharedContextProvider,
            Provider<DownloadService> downloadServiceProvider,
            Provider<FileSystem> fileSystemProvider, Provider<MediaProfiler> mediaProfilerProvider,
            Provider<SmoothStreamingContentStore> contentStoreProvider,
            Provider<PlaybackNativeLibrariesLoader> libraryLoaderProvider, 
            Provider<RendererSchemeController> rendererSchemeControllerProvider,
            Provider<FileBackedContentStore> fileBackedContentStoreProvider) {
        this.networkHistoryManagerProvider = networkHistoryManagerProvider;
        this.sharedContextProvider = sharedContextProvider;
        this.downloadServiceProvider = downloadServiceProvider;
        this.fileSystemProvider = fileSystemProvider;
        this.mediaProfilerProvider = mediaProfilerProvider;
        this.contentStoreProvider = contentStoreProvider;
        this.libraryLoaderProvider = libraryLoaderProvider;
        this.rendererSchemeControllerProvider = rendererSchemeControllerProvider;
        this.fileBackedContentStoreProvider = fileBackedContentStoreProvider;
    }

    @Override
    public DashMiyagiContentSessionFactory get() {
        // Java evaluates arguments left to right, so the providers are queried in field order, and
        // their values must line up with the session factory constructor's parameter order. An
        // exception from any provider propagates out of get(), and no factory is created.
        return new DashMiyagiContentSessionFactory(networkHistoryManagerProvider.get(),
                sharedContextProvider.get(),
                downloadServiceProvider.get(),
                fileSystemProvider.get(),
                mediaProfilerProvider.get(),
                contentStoreProvider.get(),
                libraryLoaderProvider.get(),
                rendererSchemeControllerProvider.get(),
                fileBackedContentStoreProvider.get());
    }
}
