package com.amazon.imdb.tv.mobile.app.dagger.module;

import com.amazon.imdb.tv.mobile.app.foscards.continuewatching.ContinueWatchingCardManager;

import dagger.internal.Factory;

import java.util.Objects;

public final class PlatformModule_ProvidesContinueWatchingCardManagerFactory implements Factory<ContinueWatchingCardManager> {
  public final PlatformModule module;

  public PlatformModule_ProvidesContinueWatchingCardManagerFactory(PlatformModule module) {
    this.module = module;
  }

  @Override
  public ContinueWatchingCardManager get() {
    // Nothing is cached in this factory, so every get() calls the module again. A null
    // ContinueWatchingCardManager throws NullPointerException instead of being returned.
    return Objects.requireNonNull(module.providesContinueWatchingCardManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
