/*
 * Dagger factory that supplies a PlayerLifecycleConfig by passing each get() call to the held
 * MediaModule_Dagger's provider method. A null result throws a NullPointerException instead of
 * reaching the object graph.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.playback.config.PlayerLifecycleConfig;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MediaModule_Dagger_ProvidePlayerLifecycleConfigFactory implements Factory<PlayerLifecycleConfig> {
  public final MediaModule_Dagger module;

  public MediaModule_Dagger_ProvidePlayerLifecycleConfigFactory(MediaModule_Dagger module) {
    this.module = module;
  }

  @Override
  public PlayerLifecycleConfig get() {
    PlayerLifecycleConfig provided = module.providePlayerLifecycleConfig();
    Preconditions.checkNotNull(provided, "Cannot return null from a non-@Nullable @Provides method");
    return provided;
  }
}
