/*
 * Builds a PingMonitor around a GatewayPing. get() first resolves the ping from its provider, then
 * hands it to the module's providePingMonitor. When that provider is the gateway ping factory in
 * this package, each get() also triggers a fresh provideGatewayPing call on the module.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.sonarclientsdk.monitor.active.ping.GatewayPing;
import com.amazon.avod.sonarclientsdk.monitor.active.ping.PingMonitor;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class SonarModule_Dagger_ProvidePingMonitorFactory implements Factory<PingMonitor> {
  private final SonarModule_Dagger module;

  private final Provider<GatewayPing> gatewayPingProvider;

  public SonarModule_Dagger_ProvidePingMonitorFactory(SonarModule_Dagger module,
      Provider<GatewayPing> gatewayPingProvider) {
    this.module = module;
    this.gatewayPingProvider = gatewayPingProvider;
  }

  @Override
  public PingMonitor get() {
    PingMonitor monitor = module.providePingMonitor(gatewayPingProvider.get());
    // A null monitor is rejected with NullPointerException.
    Objects.requireNonNull(monitor, "Cannot return null from a non-@Nullable @Provides method");
    return monitor;
  }

  public static Factory<PingMonitor> create(SonarModule_Dagger module,
      Provider<GatewayPing> gatewayPingProvider) {
    return new SonarModule_Dagger_ProvidePingMonitorFactory(module, gatewayPingProvider);
  }
}
