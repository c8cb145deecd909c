/*
 * Supplies the SonarEventBus that both the monitor controller factory and the event generator
 * controller factory consume. It obtains the bus from the module's provideSonarEventBus on each
 * get().
 */
package com.amazon.avod.sonarclientsdk.platform;

import dagger.internal.Factory;

import java.util.Objects;

public final class SonarModule_Dagger_ProvideSonarEventBusFactory implements Factory<SonarEventBus> {
  private final SonarModule_Dagger module;

  public SonarModule_Dagger_ProvideSonarEventBusFactory(SonarModule_Dagger module) {
    this.module = module;
  }

  @Override
  public SonarEventBus get() {
    SonarEventBus bus = module.provideSonarEventBus();
    Objects.requireNonNull(bus, "Cannot return null from a non-@Nullable @Provides method");
    return bus;
  }

  public static Factory<SonarEventBus> create(SonarModule_Dagger module) {
    return new SonarModule_Dagger_ProvideSonarEventBusFactory(module);
  }

  /**
   * Static route to the same module call. It returns the bus without checking it for null.
   */
  public static SonarEventBus proxyProvideSonarEventBus(SonarModule_Dagger instance) {
    return instance.provideSonarEventBus();
  }
}
