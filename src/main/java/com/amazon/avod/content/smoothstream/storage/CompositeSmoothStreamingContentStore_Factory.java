/*
 * Builds a new CompositeSmoothStreamingContentStore on each get() call, fetching one instance from
 * each of the three providers in constructor order: the memory-backed store, the file-backed
 * store, then the manifest store. The providers are stored as given, without null checks, and
 * whether repeated calls share store instances depends on what each provider returns.
 */
package com.amazon.avod.content.smoothstream.storage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CompositeSmoothStreamingContentStore_Factory implements Factory<CompositeSmoothStreamingContentStore> {
  public final Provider<MemoryBackedContentStore> memoryBackedStoreProvider;

  public final Provider<FileBackedContentStore> fileBackedStoreProvider;

  public final Provider<DynamicManifestContentStore> manifestStoreProvider;

  public CompositeSmoothStreamingContentStore_Factory(
      Provider<MemoryBackedContentStore> memoryBackedStoreProvider,
      Provider<FileBackedContentStore> fileBackedStoreProvider,
      Provider<DynamicManifestContentStore> manifestStoreProvider) {
    this.memoryBackedStoreProvider = memoryBackedStoreProvider;
    this.fileBackedStoreProvider = fileBackedStoreProvider;
    this.manifestStoreProvider = manifestStoreProvider;
  }

  @Override
  public CompositeSmoothStreamingContentStore get() {
    return new CompositeSmoothStreamingContentStore(
      memoryBackedStoreProvider.get(), fileBackedStoreProvider.get(), manifestStoreProvider.get());
  }
}
