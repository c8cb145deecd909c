/*
 * A Dagger factory for the memory-backed content store. Each get collects an allocator and a
 * file-backed store from the two providers and passes them to the module, which builds a new
 * store.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.MemoryAllocator;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ContentModule_Dagger_ProvideMemoryBackedComponentContentStoreFactory implements Factory {
  public final ContentModule_Dagger module;

  public final Provider<MemoryAllocator> memoryAllocatorProvider;

  public final Provider<FileBackedContentStore> fileBackedStoreProvider;

  public ContentModule_Dagger_ProvideMemoryBackedComponentContentStoreFactory(
      ContentModule_Dagger module, Provider<MemoryAllocator> memoryAllocatorProvider,
      Provider<FileBackedContentStore> fileBackedStoreProvider) {
    this.module = module;
    this.memoryAllocatorProvider = memoryAllocatorProvider;
    this.fileBackedStoreProvider = fileBackedStoreProvider;
  }

  @Override
  public Object get() {
    // The allocator provider is queried before the file-backed store provider, because Java
    // evaluates arguments left to right. A null result throws NullPointerException.
    return Objects.requireNonNull(module.provideMemoryBackedComponentContentStore(memoryAllocatorProvider.get(), fileBackedStoreProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
