/*
 * Dagger factory that returns a new EventStorageConfiguration from the module on every get().
 */
package com.amazon.client.metrics.nexus;

import dagger.internal.Factory;

import java.util.Objects;

public final class EventModule_ProvideEventStorageConfigurationFactory
    implements Factory<EventStorageConfiguration> {
  private final EventModule module;

  public EventModule_ProvideEventStorageConfigurationFactory(EventModule module) {
    this.module = module;
  }

  @Override
  public EventStorageConfiguration get() {
    // Enforces the non-null contract: a null from the module becomes a NullPointerException with
    // this message.
    return Objects.requireNonNull(
        module.provideEventStorageConfiguration(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<EventStorageConfiguration> create(EventModule module) {
    return new EventModule_ProvideEventStorageConfigurationFactory(module);
  }
}
