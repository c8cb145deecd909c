/*
 * Gives Dagger a TroubleshootingResolver from the module's no-argument
 * provideTroubleshootingResolver. get() throws a NullPointerException if that call returns null,
 * while proxyProvideTroubleshootingResolver returns the module's result without that check.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.sonarclientsdk.troubleshooting.TroubleshootingResolver;

import dagger.internal.Factory;

import java.util.Objects;

public final class SonarModule_Dagger_ProvideTroubleshootingResolverFactory implements Factory<TroubleshootingResolver> {
  private final SonarModule_Dagger module;

  public SonarModule_Dagger_ProvideTroubleshootingResolverFactory(SonarModule_Dagger module) {
    this.module = module;
  }

  @Override
  public TroubleshootingResolver get() {
    // Each get() calls the module again, since this class holds no resolver between calls.
    return Objects.requireNonNull(module.provideTroubleshootingResolver(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TroubleshootingResolver> create(SonarModule_Dagger module) {
    return new SonarModule_Dagger_ProvideTroubleshootingResolverFactory(module);
  }

  /**
   * A static entry point that skips the Factory object entirely and needs only the module
   * instance.
   */
  public static TroubleshootingResolver proxyProvideTroubleshootingResolver(
      SonarModule_Dagger instance) {
    return instance.provideTroubleshootingResolver();
  }
}
