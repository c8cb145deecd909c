/*
 * Adapts an ImageVideoPresentationFactory into a VideoPresentationFactory binding: get() takes an
 * instance from factoryProvider, hands it to the module's provideImageVideoPresentationFactory,
 * and returns what the module gives back as a plain Object.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.image.ImageVideoPresentationFactory;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class MediaModule_Dagger_ProvideImageVideoPresentationFactoryFactory
    implements Factory {
  public final MediaModule_Dagger module;

  public final Provider<ImageVideoPresentationFactory> factoryProvider;

  public MediaModule_Dagger_ProvideImageVideoPresentationFactoryFactory(
      MediaModule_Dagger module, Provider<ImageVideoPresentationFactory> factoryProvider) {
    this.module = module;
    this.factoryProvider = factoryProvider;
  }

  @Override
  public Object get() {
    VideoPresentationFactory factory =
        module.provideImageVideoPresentationFactory(factoryProvider.get());
    // A null from the module throws NullPointerException with this message instead of handing null
    // to the dependent code.
    Objects.requireNonNull(factory, "Cannot return null from a non-@Nullable @Provides method");
    return factory;
  }
}
