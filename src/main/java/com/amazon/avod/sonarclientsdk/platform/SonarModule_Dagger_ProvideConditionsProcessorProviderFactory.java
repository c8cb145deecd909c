/*
 * Supplies the ConditionsProcessorProvider by calling the module's no-argument
 * provideConditionsProcessorProvider on each get(). The factory holds only the module reference
 * and caches nothing.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.sonarclientsdk.condition.ConditionsProcessorProvider;

import dagger.internal.Factory;

import java.util.Objects;

public final class SonarModule_Dagger_ProvideConditionsProcessorProviderFactory implements Factory<ConditionsProcessorProvider> {
  private final SonarModule_Dagger module;

  public SonarModule_Dagger_ProvideConditionsProcessorProviderFactory(SonarModule_Dagger module) {
    this.module = module;
  }

  @Override
  public ConditionsProcessorProvider get() {
    ConditionsProcessorProvider provider = module.provideConditionsProcessorProvider();
    // A null from the module is turned into a NullPointerException here, so consumers never
    // receive null through get().
    Objects.requireNonNull(provider, "Cannot return null from a non-@Nullable @Provides method");
    return provider;
  }

  public static Factory<ConditionsProcessorProvider> create(
      SonarModule_Dagger module) {
    return new SonarModule_Dagger_ProvideConditionsProcessorProviderFactory(module);
  }
}
