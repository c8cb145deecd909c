/*
 * Supplies the ServiceClient used by the bootstrap synchronizer factory, by calling the module's
 * provideServiceClient each time get() is invoked. Nothing is stored apart from the module.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.http.ServiceClient;

import dagger.internal.Factory;

import java.util.Objects;

public final class SonarModule_Dagger_ProvideServiceClientFactory implements Factory<ServiceClient> {
  private final SonarModule_Dagger module;

  public SonarModule_Dagger_ProvideServiceClientFactory(SonarModule_Dagger module) {
    this.module = module;
  }

  @Override
  public ServiceClient get() {
    ServiceClient client = module.provideServiceClient();
    // A null client throws NullPointerException here instead of reaching the synchronizer.
    Objects.requireNonNull(client, "Cannot return null from a non-@Nullable @Provides method");
    return client;
  }

  public static Factory<ServiceClient> create(SonarModule_Dagger module) {
    return new SonarModule_Dagger_ProvideServiceClientFactory(module);
  }
}
