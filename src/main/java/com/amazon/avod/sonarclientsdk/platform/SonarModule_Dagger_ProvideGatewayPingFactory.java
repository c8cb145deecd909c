/*
 * Hands out the GatewayPing built by the module's provideGatewayPing, asking the module anew on
 * each get() and holding no result.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.sonarclientsdk.monitor.active.ping.GatewayPing;

import dagger.internal.Factory;

import java.util.Objects;

public final class SonarModule_Dagger_ProvideGatewayPingFactory implements Factory<GatewayPing> {
  private final SonarModule_Dagger module;

  public SonarModule_Dagger_ProvideGatewayPingFactory(SonarModule_Dagger module) {
    this.module = module;
  }

  @Override
  public GatewayPing get() {
    GatewayPing ping = module.provideGatewayPing();
    // Rejects a null ping with NullPointerException before a ping monitor can be built from it.
    Objects.requireNonNull(ping, "Cannot return null from a non-@Nullable @Provides method");
    return ping;
  }

  public static Factory<GatewayPing> create(SonarModule_Dagger module) {
    return new SonarModule_Dagger_ProvideGatewayPingFactory(module);
  }
}
