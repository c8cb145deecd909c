/*
 * Supplies the NetworkConnectionManager, which the bootstrap synchronizer factory takes as one of
 * its inputs. It obtains it from the module's no-argument provideNetworkConnectionManager.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.connectivity.NetworkConnectionManager;

import dagger.internal.Factory;

import java.util.Objects;

public final class SonarModule_Dagger_ProvideNetworkConnectionManagerFactory implements Factory<NetworkConnectionManager> {
  private final SonarModule_Dagger module;

  public SonarModule_Dagger_ProvideNetworkConnectionManagerFactory(SonarModule_Dagger module) {
    this.module = module;
  }

  @Override
  public NetworkConnectionManager get() {
    NetworkConnectionManager manager = module.provideNetworkConnectionManager();
    // Turns a null manager into a NullPointerException on the get() path.
    Objects.requireNonNull(manager, "Cannot return null from a non-@Nullable @Provides method");
    return manager;
  }

  public static Factory<NetworkConnectionManager> create(
      SonarModule_Dagger module) {
    return new SonarModule_Dagger_ProvideNetworkConnectionManagerFactory(module);
  }

  /**
   * Calls the module directly, without a Provider. It returns the module's result without the null
   * check that get() applies.
   */
  public static NetworkConnectionManager proxyProvideNetworkConnectionManager(
      SonarModule_Dagger instance) {
    return instance.provideNetworkConnectionManager();
  }
}
