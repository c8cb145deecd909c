/*
 * Exposes an AndroidLockFactory as the PowerManagementLockFactory binding: get() obtains the
 * Android factory from factoryProvider, passes it to the module's
 * providePowerManagementLockFactory, and returns the non-null result.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.framework.platform.power.AndroidLockFactory;
import com.amazon.avod.media.framework.platform.power.PowerManagementLockFactory;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class MediaModule_Dagger_ProvidePowerManagementLockFactoryFactory
    implements Factory {
  public final MediaModule_Dagger module;

  public final Provider<AndroidLockFactory> factoryProvider;

  public MediaModule_Dagger_ProvidePowerManagementLockFactoryFactory(
      MediaModule_Dagger module, Provider<AndroidLockFactory> factoryProvider) {
    this.module = module;
    this.factoryProvider = factoryProvider;
  }

  @Override
  public Object get() {
    PowerManagementLockFactory factory =
        module.providePowerManagementLockFactory(factoryProvider.get());
    // If the module returns null, this throws NullPointerException with the message below rather
    // than injecting null into dependents.
    Objects.requireNonNull(factory, "Cannot return null from a non-@Nullable @Provides method");
    return factory;
  }
}
