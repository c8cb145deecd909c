/*
 * A Dagger factory for the memory allocator. On each get it takes a native libraries loader from
 * its provider and passes it to the module, which builds a new NativeMemoryAllocatorJni.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ContentModule_Dagger_ProvideMemoryAllocatorFactory implements Factory {
  public final ContentModule_Dagger module;

  public final Provider<PlaybackNativeLibrariesLoader> nativeLibrariesLoaderProvider;

  public ContentModule_Dagger_ProvideMemoryAllocatorFactory(ContentModule_Dagger module,
      Provider<PlaybackNativeLibrariesLoader> nativeLibrariesLoaderProvider) {
    this.module = module;
    this.nativeLibrariesLoaderProvider = nativeLibrariesLoaderProvider;
  }

  @Override
  public Object get() {
    // A null result from the module raises NullPointerException instead of being returned.
    return Objects.requireNonNull(module.provideMemoryAllocator(nativeLibrariesLoaderProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
