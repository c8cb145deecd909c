/*
 * Supplies a TranslationManager by calling the module's providesTranslationManager on every get()
 * call, with no dependencies of its own and no caching.
 */
package com.amazon.imdb.tv.mobile.app.dagger.module;

import com.amazon.imdb.tv.mobile.app.translation.TranslationManager;

import dagger.internal.Factory;

import java.util.Objects;

public final class AppModule_ProvidesTranslationManagerFactory implements Factory<TranslationManager> {
  public final AppModule module;

  public AppModule_ProvidesTranslationManagerFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public TranslationManager get() {
    // If the module returns null, this throws NullPointerException instead of returning it.
    return Objects.requireNonNull(module.providesTranslationManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
