/*
 * Gives Dagger the SonarConfigInterface built by the module's provideSonarSDKConfig and fails with
 * a NullPointerException if the module returns null. proxyProvideSonarSDKConfig makes the same
 * call but returns the result without that check.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface;

import dagger.internal.Factory;

import java.util.Objects;

public final class SonarModule_Dagger_ProvideSonarSDKConfigFactory implements Factory<SonarConfigInterface> {
  private final SonarModule_Dagger module;

  public SonarModule_Dagger_ProvideSonarSDKConfigFactory(SonarModule_Dagger module) {
    this.module = module;
  }

  @Override
  public SonarConfigInterface get() {
    // This class keeps no copy of the config, so every get() calls the module again.
    return Objects.requireNonNull(module.provideSonarSDKConfig(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SonarConfigInterface> create(SonarModule_Dagger module) {
    return new SonarModule_Dagger_ProvideSonarSDKConfigFactory(module);
  }

  public static SonarConfigInterface proxyProvideSonarSDKConfig(SonarModule_Dagger instance) {
    return instance.provideSonarSDKConfig();
  }
}
