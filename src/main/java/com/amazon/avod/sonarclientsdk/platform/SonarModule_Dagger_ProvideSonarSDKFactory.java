/*
 * Assembles the SonarClientSDK for Dagger from eleven collaborators: a config, an event bus, the
 * load-test, bootstrap, monitor, notification-listener and event-generator controllers, the report
 * and feedback reporters, a troubleshooting resolver and the report DAO. Each collaborator comes
 * from its own Provider, held in a final field that the constructor sets once, and get() pulls all
 * of them and passes them to the module's provideSonarSDK. The factory keeps no SDK of its own, so
 * each get() call runs the whole assembly again. create is a static route to the same constructor,
 * and proxyProvideSonarSDK calls the module directly with objects the caller already has.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.sonarclientsdk.SonarClientSDK;
import com.amazon.avod.sonarclientsdk.bootstrap.BootstrapController;
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface;
import com.amazon.avod.sonarclientsdk.database.SqlLiteSonarReportsDAO;
import com.amazon.avod.sonarclientsdk.eventgenerator.SonarEventGeneratorController;
import com.amazon.avod.sonarclientsdk.feedback.SonarFeedbackReporter;
import com.amazon.avod.sonarclientsdk.loadtest.SonarLoadTestController;
import com.amazon.avod.sonarclientsdk.monitor.MonitorController;
import com.amazon.avod.sonarclientsdk.notification.SonarNotificationListenerController;
import com.amazon.avod.sonarclientsdk.report.SonarReporter;
import com.amazon.avod.sonarclientsdk.troubleshooting.TroubleshootingResolver;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class SonarModule_Dagger_ProvideSonarSDKFactory implements Factory<SonarClientSDK> {
  /**
   * The object whose provideSonarSDK method builds the result; it is set once and never
   * reassigned.
   */
  private final SonarModule_Dagger module;

  private final Provider<SonarConfigInterface> sonarConfigProvider;

  /**
   * The event bus is handed to the SDK along with the controllers, and its provider is the second
   * one asked in get().
   */
  private final Provider<SonarEventBus> eventBusProvider;

  private final Provider<SonarLoadTestController> loadTestControllerProvider;

  private final Provider<BootstrapController> bootstrapControllerProvider;

  private final Provider<MonitorController> monitorControllerProvider;

  private final Provider<SonarReporter> sonarReporterProvider;

  private final Provider<SonarFeedbackReporter> sonarFeedbackReporterProvider;

  private final Provider<SonarNotificationListenerController> sonarNotificationListenerControllerProvider;

  private final Provider<TroubleshootingResolver> troubleshootingResolverProvider;

  private final Provider<SonarEventGeneratorController> sonarEventGeneratorControllerProvider;

  private final Provider<SqlLiteSonarReportsDAO> sqlLiteSonarReportsDAOProvider;

  /**
   * Every parameter after the module has a distinct type, so a provider passed in the wrong
   * position fails to compile instead of feeding the wrong module argument.
   */
  public SonarModule_Dagger_ProvideSonarSDKFactory(SonarModule_Dagger module,
      Provider<SonarConfigInterface> sonarConfigProvider,
      Provider<SonarEventBus> eventBusProvider,
      Provider<SonarLoadTestController> loadTestControllerProvider,
      Provider<BootstrapController> bootstrapControllerProvider,
      Provider<MonitorController> monitorControllerProvider,
      Provider<SonarReporter> sonarReporterProvider,
      Provider<SonarFeedbackReporter> sonarFeedbackReporterProvider,
      Provider<SonarNotificationListenerController> sonarNotificationListenerControllerProvider,
      Provider<TroubleshootingResolver> troubleshootingResolverProvider,
      Provider<SonarEventGeneratorController> sonarEventGeneratorControllerProvider,
      Provider<SqlLiteSonarReportsDAO> sqlLiteSonarReportsDAOProvider) {
    this.module = module;
    this.sonarConfigProvider = sonarConfigProvider;
    this.eventBusProvider = eventBusProvider;
    this.loadTestControllerProvider = loadTestControllerProvider;
    this.bootstrapControllerProvider = bootstrapControllerProvider;
    this.monitorControllerProvider = monitorControllerProvider;
    this.sonarReporterProvider = sonarReporterProvider;
    this.sonarFeedbackReporterProvider = sonarFeedbackReporterProvider;
    this.sonarNotificationListenerControllerProvider = sonarNotificationListenerControllerProvider;
    this.troubleshootingResolverProvider = troubleshootingResolverProvider;
    this.sonarEventGeneratorControllerProvider = sonarEventGeneratorControllerProvider;
    this.sqlLiteSonarReportsDAOProvider = sqlLiteSonarReportsDAOProvider;
  }

  @Override
  public SonarClientSDK get() {
    // Arguments are evaluated left to right, so the config provider is asked first and the DAO
    // provider last. An exception from any provider stops the chain, and the module is then never
    // called. A null SDK from the module becomes a NullPointerException with the message shown.
    return Objects.requireNonNull(module.provideSonarSDK(sonarConfigProvider.get(), eventBusProvider.get(), loadTestControllerProvider.get(), bootstrapControllerProvider.get(), monitorControllerProvider.get(), sonarReporterProvider.get(), sonarFeedbackReporterProvider.get(), sonarNotificationListenerControllerProvider.get(), troubleshootingResolverProvider.get(), sonarEventGeneratorControllerProvider.get(), sqlLiteSonarReportsDAOProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * The static counterpart of the constructor, taking the same eleven providers in the same order.
   */
  public static Factory<SonarClientSDK> create(SonarModule_Dagger module,
      Provider<SonarConfigInterface> sonarConfigProvider,
      Provider<SonarEventBus> eventBusProvider,
      Provider<SonarLoadTestController> loadTestControllerProvider,
      Provider<BootstrapController> bootstrapControllerProvider,
      Provider<MonitorController> monitorControllerProvider,
      Provider<SonarReporter> sonarReporterProvider,
      Provider<SonarFeedbackReporter> sonarFeedbackReporterProvider,
      Provider<SonarNotificationListenerController> sonarNotificationListenerControllerProvider,
      Provider<TroubleshootingResolver> troubleshootingResolverProvider,
      Provider<SonarEventGeneratorController> sonarEventGeneratorControllerProvider,
      Provider<SqlLiteSonarReportsDAO> sqlLiteSonarReportsDAOProvider) {
    return new SonarModule_Dagger_ProvideSonarSDKFactory(module, sonarConfigProvider, eventBusProvider, loadTestControllerProvider, bootstrapControllerProvider, monitorControllerProvider, sonarReporterProvider, sonarFeedbackReporterProvider, sonarNotificationListenerControllerProvider, troubleshootingResolverProvider, sonarEventGeneratorControllerProvider, sqlLiteSonarReportsDAOProvider);
  }

  /**
   * Calls the module directly with objects that are already built. Unlike get(), it uses neither
   * the providers nor the non-null check, so a null SDK is returned as is. Some parameter names
   * differ from the field names (for example, troubleshootingController holds the resolver), but
   * the order matches provideSonarSDK.
   */
  public static SonarClientSDK proxyProvideSonarSDK(SonarModule_Dagger instance,
      SonarConfigInterface sonarConfigInterface, SonarEventBus eventBus,
      SonarLoadTestController loadTestController,
      BootstrapController sonarBootstrapController, MonitorController sonarMonitorController,
      SonarReporter sonarReporter, SonarFeedbackReporter sonarFeedbackReporter,
      SonarNotificationListenerController sonarNotificationListenerController,
      TroubleshootingResolver troubleshootingController,
      SonarEventGeneratorController sonarEventGeneratorController,
      SqlLiteSonarReportsDAO sqlLiteSonarReportsDAO) {
    return instance.provideSonarSDK(sonarConfigInterface, eventBus, loadTestController, sonarBootstrapController, sonarMonitorController, sonarReporter, sonarFeedbackReporter, sonarNotificationListenerController, troubleshootingController, sonarEventGeneratorController, sqlLiteSonarReportsDAO);
  }
}
