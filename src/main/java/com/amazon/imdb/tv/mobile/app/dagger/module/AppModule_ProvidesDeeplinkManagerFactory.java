/*
 * Supplies a DeeplinkManager by calling the module's providesDeeplinkManager on every get() call,
 * taking no other inputs and keeping no cached instance.
 */
package com.amazon.imdb.tv.mobile.app.dagger.module;

import com.amazon.imdb.tv.mobile.app.deeplink.DeeplinkManager;

import dagger.internal.Factory;

import java.util.Objects;

public final class AppModule_ProvidesDeeplinkManagerFactory implements Factory<DeeplinkManager> {
  public final AppModule module;

  public AppModule_ProvidesDeeplinkManagerFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public DeeplinkManager get() {
    // If the module returns null, this throws NullPointerException carrying the message below.
    return Objects.requireNonNull(module.providesDeeplinkManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
