/*
 * Dagger factory that builds an EndpointConfiguration from the current endpoint type provider and
 * context on each get().
 */
package com.amazon.client.metrics.nexus;

import android.content.Context;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class EventModule_ProvideEndpointConfigurationFactory
    implements Factory<EndpointConfiguration> {
  private final EventModule module;

  private final Provider<EndpointTypeProvider> endpointTypeProvider;

  private final Provider<Context> contextProvider;

  public EventModule_ProvideEndpointConfigurationFactory(
      EventModule module,
      Provider<EndpointTypeProvider> endpointTypeProvider,
      Provider<Context> contextProvider) {
    this.module = module;
    this.endpointTypeProvider = endpointTypeProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public EndpointConfiguration get() {
    // Nothing caches this, here or in the component, so each get() makes a new configuration and
    // reads the endpoint type anew from the cached provider. A null result throws
    // NullPointerException.
    return Objects.requireNonNull(
        module.provideEndpointConfiguration(endpointTypeProvider.get(), contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<EndpointConfiguration> create(
      EventModule module,
      Provider<EndpointTypeProvider> endpointTypeProvider,
      Provider<Context> contextProvider) {
    return new EventModule_ProvideEndpointConfigurationFactory(
        module, endpointTypeProvider, contextProvider);
  }
}
