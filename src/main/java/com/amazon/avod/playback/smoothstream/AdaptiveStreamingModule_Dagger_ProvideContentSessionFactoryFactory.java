/*
 * Dagger factory that binds ContentSessionFactory. Each get first resolves a
 * CompositeContentSessionFactory from the provider, passes it through the module, and throws
 * NullPointerException on a null result.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.content.CompositeContentSessionFactory;
import com.amazon.avod.content.ContentSessionFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AdaptiveStreamingModule_Dagger_ProvideContentSessionFactoryFactory implements Factory {
  public final AdaptiveStreamingModule_Dagger module;

  public final Provider<CompositeContentSessionFactory> compositeContentSessionFactoryProvider;

  public AdaptiveStreamingModule_Dagger_ProvideContentSessionFactoryFactory(AdaptiveStreamingModule_Dagger module,
      Provider<CompositeContentSessionFactory> compositeContentSessionFactoryProvider) {
    this.module = module;
    this.compositeContentSessionFactoryProvider = compositeContentSessionFactoryProvider;
  }

  @Override
  public Object get() {
    // The provider is queried on every get, so whether the same instance comes back depends on how
    // that provider is scoped.
    ContentSessionFactory provided = module.provideContentSessionFactory(compositeContentSessionFactoryProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }
}
