/*
 * Supplies a WeblabManager by calling the module's providesWeblabManager on each get() call. This
 * class keeps no instance of its own.
 */
package com.amazon.imdb.tv.mobile.app.dagger.module;

import com.amazon.imdb.tv.weblab.WeblabManager;

import dagger.internal.Factory;

import java.util.Objects;

public final class AppModule_ProvidesWeblabManagerFactory implements Factory<WeblabManager> {
  public final AppModule module;

  public AppModule_ProvidesWeblabManagerFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public WeblabManager get() {
    // A null from the module throws NullPointerException with the message below.
    return Objects.requireNonNull(module.providesWeblabManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
