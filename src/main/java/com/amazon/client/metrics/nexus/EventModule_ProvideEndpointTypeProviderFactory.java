/*
 * Dagger factory that asks EventModule for an endpoint type provider, passing the context from its
 * provider.
 */
package com.amazon.client.metrics.nexus;

import android.content.Context;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class EventModule_ProvideEndpointTypeProviderFactory
    implements Factory<EndpointTypeProvider> {
  private final EventModule module;

  private final Provider<Context> contextProvider;

  public EventModule_ProvideEndpointTypeProviderFactory(
      EventModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public EndpointTypeProvider get() {
    // Each get() repeats the reflection-based lookup; the component wraps this factory in
    // DoubleCheck, so the lookup happens once per component. Null results throw
    // NullPointerException.
    return Objects.requireNonNull(
        module.provideEndpointTypeProvider(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<EndpointTypeProvider> create(
      EventModule module, Provider<Context> contextProvider) {
    return new EventModule_ProvideEndpointTypeProviderFactory(module, contextProvider);
  }
}
