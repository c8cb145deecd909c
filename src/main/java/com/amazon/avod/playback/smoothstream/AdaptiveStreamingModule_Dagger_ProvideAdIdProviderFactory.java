/*
 * Dagger factory whose get returns the module's advertising ID collector, throwing
 * NullPointerException if the module returns null.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.mobileads.AdvertisingIdCollector;

import dagger.internal.Factory;

public final class AdaptiveStreamingModule_Dagger_ProvideAdIdProviderFactory implements Factory {
  public final AdaptiveStreamingModule_Dagger module;

  public AdaptiveStreamingModule_Dagger_ProvideAdIdProviderFactory(AdaptiveStreamingModule_Dagger module) {
    this.module = module;
  }

  @Override
  public Object get() {
    AdvertisingIdCollector provided = module.provideAdIdProvider();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }
}
