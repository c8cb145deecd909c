/*
 * Dagger factory whose get returns the module's ClientCacheConfig; since the module builds one per
 * call, each get yields a new instance, and a null result throws NullPointerException.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.contentcache.internal.ClientCacheConfig;

import dagger.internal.Factory;

public final class AdaptiveStreamingModule_Dagger_ProvidePlaybackClientsConfigFactory implements Factory {
  public final AdaptiveStreamingModule_Dagger module;

  public AdaptiveStreamingModule_Dagger_ProvidePlaybackClientsConfigFactory(AdaptiveStreamingModule_Dagger module) {
    this.module = module;
  }

  @Override
  public Object get() {
    ClientCacheConfig provided = module.providePlaybackClientsConfig();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }
}
