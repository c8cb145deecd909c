/*
 * Builds a new FirstMatchVideoPresentationFactory on each get(), pairing the SYE factory from one
 * provider with the set of fallback factories from the other.
 */
package com.amazon.avod.media.playback;

import com.amazon.avod.playback.sye.SyeVideoPresentationFactory;

import dagger.internal.Factory;

import java.util.Set;

import javax.inject.Provider;

public final class FirstMatchVideoPresentationFactory_Factory
    implements Factory {
  public final Provider<SyeVideoPresentationFactory> syeVideoPresentationFactoryProvider;

  public final Provider<Set<VideoPresentationFactory>> factoriesProvider;

  public FirstMatchVideoPresentationFactory_Factory(
      Provider<SyeVideoPresentationFactory> syeVideoPresentationFactoryProvider,
      Provider<Set<VideoPresentationFactory>> factoriesProvider) {
    this.syeVideoPresentationFactoryProvider = syeVideoPresentationFactoryProvider;
    this.factoriesProvider = factoriesProvider;
  }

  @Override
  public Object get() {
    // No instance is kept, so two get() calls return two distinct objects; the set is passed on as
    // the provider returns it.
    return new FirstMatchVideoPresentationFactory(
        syeVideoPresentationFactoryProvider.get(), factoriesProvider.get());
  }
}
