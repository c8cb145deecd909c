/*
 * Builds the SonarEventGeneratorController from the Sonar config and the event bus. It resolves
 * both providers only inside get() and passes them to the module's
 * provideSonarEventGeneratorController. The config is requested before the bus because Java
 * evaluates arguments left to right. A null controller from the module throws
 * NullPointerException. The event bus type matches the one the monitor controller factory takes,
 * so both controllers are wired through the same SonarEventBus binding.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface;
import com.amazon.avod.sonarclientsdk.eventgenerator.SonarEventGeneratorController;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class SonarModule_Dagger_ProvideSonarEventGeneratorControllerFactory implements Factory<SonarEventGeneratorController> {
  private final SonarModule_Dagger module;

  private final Provider<SonarConfigInterface> sonarConfigProvider;

  private final Provider<SonarEventBus> sonarEventBusProvider;

  public SonarModule_Dagger_ProvideSonarEventGeneratorControllerFactory(SonarModule_Dagger module,
      Provider<SonarConfigInterface> sonarConfigProvider,
      Provider<SonarEventBus> sonarEventBusProvider) {
    this.module = module;
    this.sonarConfigProvider = sonarConfigProvider;
    this.sonarEventBusProvider = sonarEventBusProvider;
  }

  @Override
  public SonarEventGeneratorController get() {
    SonarEventGeneratorController controller = module.provideSonarEventGeneratorController(sonarConfigProvider.get(), sonarEventBusProvider.get());
    Objects.requireNonNull(controller, "Cannot return null from a non-@Nullable @Provides method");
    return controller;
  }

  public static Factory<SonarEventGeneratorController> create(
      SonarModule_Dagger module, Provider<SonarConfigInterface> sonarConfigProvider,
      Provider<SonarEventBus> sonarEventBusProvider) {
    // Only stores the module and the two providers; neither provider is asked for a value until
    // get() runs.
    return new SonarModule_Dagger_ProvideSonarEventGeneratorControllerFactory(module, sonarConfigProvider, sonarEventBusProvider);
  }
}
