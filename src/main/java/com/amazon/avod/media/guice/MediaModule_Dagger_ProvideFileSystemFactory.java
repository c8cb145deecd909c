/*
 * Supplies a FileSystem to Dagger: each get() call pulls an AndroidPlatform from platformProvider,
 * passes it to the module's provideFileSystem method, and returns the result after a null check.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.framework.platform.AndroidPlatform;
import com.amazon.avod.media.framework.platform.FileSystem;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class MediaModule_Dagger_ProvideFileSystemFactory implements Factory {
  public final MediaModule_Dagger module;

  public final Provider<AndroidPlatform> platformProvider;

  public MediaModule_Dagger_ProvideFileSystemFactory(
      MediaModule_Dagger module, Provider<AndroidPlatform> platformProvider) {
    this.module = module;
    this.platformProvider = platformProvider;
  }

  @Override
  public Object get() {
    // The platform is fetched anew on each call; this class keeps no cached result.
    FileSystem system = module.provideFileSystem(platformProvider.get());
    Objects.requireNonNull(system, "Cannot return null from a non-@Nullable @Provides method");
    return system;
  }
}
