/*
 * Creates DashDownloadContentSessionFactory instances from ten injected providers, one for each
 * constructor argument. The constructor only stores the providers. Each get() call asks every
 * provider for a value, in the constructor's parameter order, and builds a new factory from those
 * values.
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
 * Holds no cached instance, so repeated get() calls return distinct factory objects; dependencies
 * are shared between them only if their providers return shared values.
 */
public final class DashDownloadContentSessionFactory_Factory implements Factory<DashDownloadContentSessionFactory> {
  public final Provider<NetworkHistoryManager> networkHistoryManagerProvider;

  public final Provider<MediaSystemSharedContext> sharedContextProvider;

  public final Provider<DownloadService> downloadServiceProvider;

  public final Provider<FileSystem> fileSystemProvider;

  public final Provider<MediaProfiler> mediaProfilerProvider;

  public final Provider<SmoothStreamingContentStore> contentStoreProvider;

  public final Provider<PlaybackNativeLibrariesLoader> libraryLoaderProvider;

  public final Provider<RendererSchemeController> rendererSchemeControllerProvider;

  public final Provider<FileBackedContentStore> fileBackedContentStoreProvider;

  public final Provider<SingleFileContentStore> singleFileContentStoreProvider;

  /**
   * No provider is called during construction, so dependencies are resolved lazily on the first
   * get().
   */
  public DashDownloadContentSessionFactory_Factory(
      Provider<NetworkHistoryManager> networkHistoryManagerProvider,
      Provider<MediaSystemSharedContext> sharedContextProvider,
      Provider<DownloadService> downloadServiceProvider,
      Provider<FileSystem> fileSystemProvider,
      Provider<MediaProfiler> mediaProfilerProvider,
      Provider<SmoothStreamingContentStore> contentStoreProvider,
      Provider<PlaybackNativeLibrariesLoader> libraryLoaderProvider,
      Provider<RendererSchemeController> rendererSchemeControllerProvider,
      Provider<FileBackedContentStore> fileBackedContentStoreProvider,
      Provider<SingleFileContentStore> singleFileContentStoreProvider) {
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

  /**
   * The order of the provider calls matches the order of the factory constructor's parameters.
   * Each provider.get() runs again on every call.
   */
  @Override
  public DashDownloadContentSessionFactory get() {
    return new DashDownloadContentSessionFactory(
        networkHistoryManagerProvider.get(),
        sharedContextProvider.get(),
        downloadServiceProvider.get(),
        fileSystemProvider.get(),
        mediaProfilerProvider.get(),
        contentStoreProvider.get(),
        libraryLoaderProvider.get(),
        rendererSchemeControllerProvider.get(),
        fileBackedContentStoreProvider.get(),
        singleFileContentStoreProvider.get());
  }
}
