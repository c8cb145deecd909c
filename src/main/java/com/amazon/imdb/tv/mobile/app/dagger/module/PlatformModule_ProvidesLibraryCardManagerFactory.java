package com.amazon.imdb.tv.mobile.app.dagger.module;

import com.amazon.imdb.tv.mobile.app.foscards.library.LibraryCardManager;

import dagger.internal.Factory;

import java.util.Objects;

public final class PlatformModule_ProvidesLibraryCardManagerFactory implements Factory<LibraryCardManager> {
  public final PlatformModule module;

  public PlatformModule_ProvidesLibraryCardManagerFactory(PlatformModule module) {
    this.module = module;
  }

  @Override
  public LibraryCardManager get() {
    // The module method runs on each get(). A null LibraryCardManager throws NullPointerException
    // with this message.
    return Objects.requireNonNull(module.providesLibraryCardManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
