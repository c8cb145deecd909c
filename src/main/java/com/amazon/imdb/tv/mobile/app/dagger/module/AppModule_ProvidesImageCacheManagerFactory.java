/*
 * Creates an ImageCacheManager on each get() call. It resolves a Context from its provider and
 * passes it to the module's providesImageCacheManager method.
 */
package com.amazon.imdb.tv.mobile.app.dagger.module;

import android.content.Context;

import com.amazon.imdb.tv.mobile.app.images.ImageCacheManager;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class AppModule_ProvidesImageCacheManagerFactory implements Factory<ImageCacheManager> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public AppModule_ProvidesImageCacheManagerFactory(AppModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public ImageCacheManager get() {
    // Nothing is cached here, so each call runs the module method again. A null return throws
    // NullPointerException instead of reaching the caller.
    return Objects.requireNonNull(module.providesImageCacheManager(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
