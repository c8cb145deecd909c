/*
 * Dagger factory that returns the module's context on each get(), throwing NullPointerException
 * with a fixed message if the module holds null.
 */
package com.amazon.client.metrics.nexus;

import android.content.Context;

import dagger.internal.Factory;

import java.util.Objects;

public final class EventModule_ProvideContextFactory implements Factory<Context> {
  private final EventModule module;

  public EventModule_ProvideContextFactory(EventModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return Objects.requireNonNull(
        module.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Context> create(EventModule module) {
    return new EventModule_ProvideContextFactory(module);
  }
}
