/*
 * Assembles the MonitorController from five dependencies: the Sonar config, the event bus, the
 * conditions processor provider, the actions processor and the reporter. Each is held as a
 * Provider and resolved only when get() runs. get() passes them in that order to the module's
 * provideMonitorController and rejects a null result. The event bus and the conditions processor
 * provider are types that other factories in this package produce, so this factory depends on
 * their bindings. The static proxy method makes the same module call for callers that already hold
 * the five objects.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.sonarclientsdk.condition.ConditionsProcessorProvider;
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface;
import com.amazon.avod.sonarclientsdk.monitor.MonitorController;
import com.amazon.avod.sonarclientsdk.monitor.active.ActionsProcessor;
import com.amazon.avod.sonarclientsdk.report.SonarReporter;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class SonarModule_Dagger_ProvideMonitorControllerFactory implements Factory<MonitorController> {
  private final SonarModule_Dagger module;

  private final Provider<SonarConfigInterface> sonarConfigProvider;

  private final Provider<SonarEventBus> sonarEventBusProvider;

  /**
   * Holds a Provider of ConditionsProcessorProvider, so its get() hands the module the
   * ConditionsProcessorProvider object itself.
   */
  private final Provider<ConditionsProcessorProvider> conditionsProcessorProvider;

  private final Provider<ActionsProcessor> actionsProcessorProvider;

  private final Provider<SonarReporter> sonarReporterProvider;

  public SonarModule_Dagger_ProvideMonitorControllerFactory(SonarModule_Dagger module,
      Provider<SonarConfigInterface> sonarConfigProvider,
      Provider<SonarEventBus> sonarEventBusProvider,
      Provider<ConditionsProcessorProvider> conditionsProcessorProvider,
      Provider<ActionsProcessor> actionsProcessorProvider,
      Provider<SonarReporter> sonarReporterProvider) {
    this.module = module;
    this.sonarConfigProvider = sonarConfigProvider;
    this.sonarEventBusProvider = sonarEventBusProvider;
    this.conditionsProcessorProvider = conditionsProcessorProvider;
    this.actionsProcessorProvider = actionsProcessorProvider;
    this.sonarReporterProvider = sonarReporterProvider;
  }

  @Override
  public MonitorController get() {
    // Arguments are resolved left to right, config first and reporter last. An exception from any
    // provider stops the call before the module is reached.
    MonitorController controller = module.provideMonitorController(sonarConfigProvider.get(), sonarEventBusProvider.get(), conditionsProcessorProvider.get(), actionsProcessorProvider.get(), sonarReporterProvider.get());
    Objects.requireNonNull(controller, "Cannot return null from a non-@Nullable @Provides method");
    return controller;
  }

  public static Factory<MonitorController> create(
      SonarModule_Dagger module, Provider<SonarConfigInterface> sonarConfigProvider,
      Provider<SonarEventBus> sonarEventBusProvider,
      Provider<ConditionsProcessorProvider> conditionsProcessorProvider,
      Provider<ActionsProcessor> actionsProcessorProvider,
      Provider<SonarReporter> sonarReporterProvider) {
    return new SonarModule_Dagger_ProvideMonitorControllerFactory(module, sonarConfigProvider, sonarEventBusProvider, conditionsProcessorProvider, actionsProcessorProvider, sonarReporterProvider);
  }

  /**
   * Skips both the providers and the null check, and returns whatever the module builds from the
   * five supplied objects.
   */
  public static MonitorController proxyProvideMonitorController(SonarModule_Dagger instance,
      SonarConfigInterface sonarConfig, SonarEventBus sonarEventBus,
      ConditionsProcessorProvider conditionsProcessorProvider,
      ActionsProcessor actionsProcessor, SonarReporter sonarReporter) {
    return instance.provideMonitorController(sonarConfig, sonarEventBus, conditionsProcessorProvider, actionsProcessor, sonarReporter);
  }
}
