/*
 * Supplies a MembersInjector for SonarModule_Dagger that, when injectMembers runs on a module
 * instance, calls twelve of the module's provide methods in a fixed sequence, each fed with
 * objects pulled from javax.inject Providers. The twenty-five Providers are handed in once through
 * create or the constructor and kept in final fields. injectMembers reads them with one get per
 * argument, so the same Provider can be queried several times in one pass. Every call goes through
 * a public static inject helper that forwards straight to the module method and returns its
 * result, which injectMembers does not keep.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.HttpRequestBuilder;
import com.amazon.avod.http.PlaybackHttpRequestBuilder;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.sonarclientsdk.SonarClientSDK;
import com.amazon.avod.sonarclientsdk.bootstrap.BootstrapController;
import com.amazon.avod.sonarclientsdk.bootstrap.BootstrapSynchronizer;
import com.amazon.avod.sonarclientsdk.condition.ConditionsProcessorProvider;
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface;
import com.amazon.avod.sonarclientsdk.database.SqlLiteSonarReportsDAO;
import com.amazon.avod.sonarclientsdk.eventgenerator.SonarEventGeneratorController;
import com.amazon.avod.sonarclientsdk.feedback.SonarFeedbackReporter;
import com.amazon.avod.sonarclientsdk.loadtest.SonarLoadTestController;
import com.amazon.avod.sonarclientsdk.monitor.MonitorController;
import com.amazon.avod.sonarclientsdk.monitor.active.ActionsProcessor;
import com.amazon.avod.sonarclientsdk.monitor.active.http.HttpGet;
import com.amazon.avod.sonarclientsdk.monitor.active.http.HttpMonitor;
import com.amazon.avod.sonarclientsdk.monitor.active.ping.GatewayPing;
import com.amazon.avod.sonarclientsdk.monitor.active.ping.PingMonitor;
import com.amazon.avod.sonarclientsdk.notification.SonarNotificationListenerController;
import com.amazon.avod.sonarclientsdk.report.SonarReporter;
import com.amazon.avod.sonarclientsdk.troubleshooting.TroubleshootingResolver;

import dagger.MembersInjector;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.inject.Provider;

/**
 * Holds only Providers, so creating one resolves nothing; objects are obtained only when
 * injectMembers asks for them.
 */
public final class SonarModule_Dagger_MembersInjector implements MembersInjector<SonarModule_Dagger> {
    /**
     * Fields are declared in a different order from the constructor parameters, and only the names
     * tie each parameter to its field, so an added dependency must be assigned by name in the
     * constructor, not by position.
     */
    private final Provider<ActionsProcessor> actionsProcessorProvider;
    private final Provider<ScheduledThreadPoolExecutor> scheduledExecutorServiceProvider;
    private final Provider<AnalyzeResponseParser> analyzeResponseParserProvider;
    private final Provider<BootstrapController> bootstrapControllerProvider;
    private final Provider<BootstrapResponseParser> bootstrapResponseParserProvider;
    private final Provider<BootstrapSynchronizer> bootstrapSynchronizerProvider;
    private final Provider<ConditionsProcessorProvider> conditionsProcessorProvider;
    /**
     * One Provider serves the eventBus argument of three module methods: provideSonarSDK,
     * provideMonitorController and provideSonarEventGeneratorController, each reading it with its
     * own get.
     */
    private final Provider<SonarEventBus> eventBusAndSonarEventBusProvider;
    private final Provider<SonarFeedbackResponseParser> feedbackResponseParserProvider;
    private final Provider<GatewayPing> gatewayPingProvider;
    private final Provider<HeadlessStreamingControllerInterface> headlessStreamingControllerProvider;
    private final Provider<HttpGet> httpGetProvider;
    /**
     * Read four times per injectMembers pass, like the playback builder and service client
     * Providers, for the bootstrap controller, bootstrap synchronizer, reporter and feedback
     * reporter calls.
     */
    private final Provider<HttpRequestBuilder> httpRequestBuilderProvider;
    private final Provider<SonarLoadTestController> loadTestControllerProvider;
    private final Provider<MonitorController> monitorControllerProvider;
    private final Provider<NetworkConnectionManager> networkConnectionManagerProvider;
    private final Provider<PlaybackHttpRequestBuilder> playbackHttpRequestBuilderProvider;
    /**
     * Each of its four uses calls get separately; whether those calls receive one ServiceClient or
     * four depends on how the Provider itself is scoped.
     */
    private final Provider<ServiceClient> serviceClientProvider;
    private final Provider<TroubleshootingResolver> troubleshootingResolverProvider;
    private final Provider<SonarEventGeneratorController> sonarEventGeneratorControllerProvider;
    /**
     * Read three times per pass: for the SDK, the monitor controller and the event generator
     * controller.
     */
    private final Provider<SonarConfigInterface> sonarConfigProvider;
    private final Provider<SonarFeedbackReporter> sonarFeedbackReporterProvider;
    private final Provider<SonarNotificationListenerController> sonarNotificationListenerControllerProvider;
    private final Provider<SonarReporter> sonarReporterProvider;
    /**
     * Read twice per pass, once for provideSonarSDK and once for provideSonarReporter.
     */
    private final Provider<SqlLiteSonarReportsDAO> sqlLiteSonarReportsDAOProvider;

    /**
     * Only stores its arguments and neither calls get nor checks for null, so a null Provider
     * surfaces later as a NullPointerException inside injectMembers, at the first call that
     * dereferences it.
     */
    public SonarModule_Dagger_MembersInjector(Provider<SonarConfigInterface> sonarConfigProvider, Provider<SonarEventBus> eventBusAndSonarEventBusProvider, Provider<SonarLoadTestController> loadTestControllerProvider, Provider<BootstrapController> bootstrapControllerProvider, Provider<MonitorController> monitorControllerProvider, Provider<SonarReporter> sonarReporterProvider, Provider<SonarFeedbackReporter> sonarFeedbackReporterProvider, Provider<SonarNotificationListenerController> sonarNotificationListenerControllerProvider, Provider<TroubleshootingResolver> troubleshootingResolverProvider, Provider<SonarEventGeneratorController> sonarEventGeneratorControllerProvider, Provider<SqlLiteSonarReportsDAO> sqlLiteSonarReportsDAOProvider, Provider<HeadlessStreamingControllerInterface> headlessStreamingControllerProvider, Provider<ServiceClient> serviceClientProvider, Provider<PlaybackHttpRequestBuilder> playbackHttpRequestBuilderProvider, Provider<HttpRequestBuilder> httpRequestBuilderProvider, Provider<BootstrapResponseParser> bootstrapResponseParserProvider, Provider<BootstrapSynchronizer> bootstrapSynchronizerProvider, Provider<NetworkConnectionManager> networkConnectionManagerProvider, Provider<ScheduledThreadPoolExecutor> scheduledExecutorServiceProvider, Provider<ConditionsProcessorProvider> conditionsProcessorProvider, Provider<ActionsProcessor> actionsProcessorProvider, Provider<AnalyzeResponseParser> analyzeResponseParserProvider, Provider<SonarFeedbackResponseParser> feedbackResponseParserProvider, Provider<HttpGet> httpGetProvider, Provider<GatewayPing> gatewayPingProvider) {
        this.sonarConfigProvider = sonarConfigProvider;
        this.eventBusAndSonarEventBusProvider = eventBusAndSonarEventBusProvider;
        this.loadTestControllerProvider = loadTestControllerProvider;
        this.bootstrapControllerProvider = bootstrapControllerProvider;
        this.monitorControllerProvider = monitorControllerProvider;
        this.sonarReporterProvider = sonarReporterProvider;
        this.sonarFeedbackReporterProvider = sonarFeedbackReporterProvider;
        this.sonarNotificationListenerControllerProvider = sonarNotificationListenerControllerProvider;
        this.troubleshootingResolverProvider = troubleshootingResolverProvider;
        this.sonarEventGeneratorControllerProvider = sonarEventGeneratorControllerProvider;
        this.sqlLiteSonarReportsDAOProvider = sqlLiteSonarReportsDAOProvider;
        this.headlessStreamingControllerProvider = headlessStreamingControllerProvider;
        this.serviceClientProvider = serviceClientProvider;
        this.playbackHttpRequestBuilderProvider = playbackHttpRequestBuilderProvider;
        this.httpRequestBuilderProvider = httpRequestBuilderProvider;
        this.bootstrapResponseParserProvider = bootstrapResponseParserProvider;
        this.bootstrapSynchronizerProvider = bootstrapSynchronizerProvider;
        this.networkConnectionManagerProvider = networkConnectionManagerProvider;
        this.scheduledExecutorServiceProvider = scheduledExecutorServiceProvider;
        this.conditionsProcessorProvider = conditionsProcessorProvider;
        this.actionsProcessorProvider = actionsProcessorProvider;
        this.analyzeResponseParserProvider = analyzeResponseParserProvider;
        this.feedbackResponseParserProvider = feedbackResponseParserProvider;
        this.httpGetProvider = httpGetProvider;
        this.gatewayPingProvider = gatewayPingProvider;
    }

    /**
     * Static entry point equivalent to the constructor, taking the same twenty-five Providers in
     * the same order; since every parameter has a distinct Provider type argument and generics are
     * invariant, two Providers passed in swapped positions are rejected at compile time.
     */
    public static MembersInjector<SonarModule_Dagger> create(Provider<SonarConfigInterface> sonarConfigProvider, Provider<SonarEventBus> eventBusAndSonarEventBusProvider, Provider<SonarLoadTestController> loadTestControllerProvider, Provider<BootstrapController> bootstrapControllerProvider, Provider<MonitorController> monitorControllerProvider, Provider<SonarReporter> sonarReporterProvider, Provider<SonarFeedbackReporter> sonarFeedbackReporterProvider, Provider<SonarNotificationListenerController> sonarNotificationListenerControllerProvider, Provider<TroubleshootingResolver> troubleshootingResolverProvider, Provider<SonarEventGeneratorController> sonarEventGeneratorControllerProvider, Provider<SqlLiteSonarReportsDAO> sqlLiteSonarReportsDAOProvider, Provider<HeadlessStreamingControllerInterface> headlessStreamingControllerProvider, Provider<ServiceClient> serviceClientProvider, Provider<PlaybackHttpRequestBuilder> playbackHttpRequestBuilderProvider, Provider<HttpRequestBuilder> httpRequestBuilderProvider, Provider<BootstrapResponseParser> bootstrapResponseParserProvider, Provider<BootstrapSynchronizer> bootstrapSynchronizerProvider, Provider<NetworkConnectionManager> networkConnectionManagerProvider, Provider<ScheduledThreadPoolExecutor> scheduledExecutorServiceProvider, Provider<ConditionsProcessorProvider> conditionsProcessorProvider, Provider<ActionsProcessor> actionsProcessorProvider, Provider<AnalyzeResponseParser> analyzeResponseParserProvider, Provider<SonarFeedbackResponseParser> feedbackResponseParserProvider, Provider<HttpGet> httpGetProvider, Provider<GatewayPing> gatewayPingProvider) {
        return new SonarModule_Dagger_MembersInjector(sonarConfigProvider, eventBusAndSonarEventBusProvider, loadTestControllerProvider, bootstrapControllerProvider, monitorControllerProvider, sonarReporterProvider, sonarFeedbackReporterProvider, sonarNotificationListenerControllerProvider, troubleshootingResolverProvider, sonarEventGeneratorControllerProvider, sqlLiteSonarReportsDAOProvider, headlessStreamingControllerProvider, serviceClientProvider, playbackHttpRequestBuilderProvider, httpRequestBuilderProvider, bootstrapResponseParserProvider, bootstrapSynchronizerProvider, networkConnectionManagerProvider, scheduledExecutorServiceProvider, conditionsProcessorProvider, actionsProcessorProvider, analyzeResponseParserProvider, feedbackResponseParserProvider, httpGetProvider, gatewayPingProvider);
    }

    /**
     * Forwards to provideBootstrapController and returns its result unchanged, with no null check;
     * it takes already resolved objects rather than Providers, so any caller holding those objects
     * can use it without an injector instance.
     */
    public static BootstrapController injectProvideBootstrapController(SonarModule_Dagger instance, ServiceClient serviceClient, PlaybackHttpRequestBuilder playbackHttpRequestBuilder, HttpRequestBuilder httpRequestBuilder, BootstrapResponseParser bootstrapResponseParser, BootstrapSynchronizer bootstrapSynchronizer) {
        return instance.provideBootstrapController(serviceClient, playbackHttpRequestBuilder, httpRequestBuilder, bootstrapResponseParser, bootstrapSynchronizer);
    }

    /**
     * Takes the same service client, request builders and bootstrap parser as the controller
     * helper, plus the connection manager and scheduled executor, and passes all six to
     * provideBootstrapSynchronizer in that order.
     */
    public static BootstrapSynchronizer injectProvideBootstrapSynchronizer(SonarModule_Dagger instance, ServiceClient serviceClient, PlaybackHttpRequestBuilder playbackHttpRequestBuilder, HttpRequestBuilder httpRequestBuilder, BootstrapResponseParser bootstrapResponseParser, NetworkConnectionManager networkConnectionManager, ScheduledThreadPoolExecutor scheduledExecutorService) {
        return instance.provideBootstrapSynchronizer(serviceClient, playbackHttpRequestBuilder, httpRequestBuilder, bootstrapResponseParser, networkConnectionManager, scheduledExecutorService);
    }

    /**
     * The HttpMonitor and PingMonitor helpers each hand a single resolved dependency to the module
     * and return the monitor it builds.
     */
    public static HttpMonitor injectProvideHttpMonitor(SonarModule_Dagger instance, HttpGet httpGet) {
        return instance.provideHttpMonitor(httpGet);
    }

    /**
     * Combines configuration, the event bus, the conditions and actions processors and the
     * reporter into one provideMonitorController call.
     */
    public static MonitorController injectProvideMonitorController(SonarModule_Dagger instance, SonarConfigInterface sonarConfig, SonarEventBus eventBus, ConditionsProcessorProvider conditionsProcessorProvider, ActionsProcessor actionsProcessor, SonarReporter sonarReporter) {
        return instance.provideMonitorController(sonarConfig, eventBus, conditionsProcessorProvider, actionsProcessor, sonarReporter);
    }

    /**
     * Needs nothing but the module, as does injectProvideScheduledExecutorService, so
     * injectMembers calls both without reading any Provider.
     */
    public static NetworkConnectionManager injectProvideNetworkConnectionManager(SonarModule_Dagger instance) {
        return instance.provideNetworkConnectionManager();
    }

    public static PingMonitor injectProvidePingMonitor(SonarModule_Dagger instance, GatewayPing gatewayPing) {
        return instance.providePingMonitor(gatewayPing);
    }

    public static ScheduledThreadPoolExecutor injectProvideScheduledExecutorService(SonarModule_Dagger instance) {
        return instance.provideScheduledExecutorService();
    }

    /**
     * Passes only configuration and the event bus, the smallest dependency set among the
     * controller helpers.
     */
    public static SonarEventGeneratorController injectProvideSonarEventGeneratorController(SonarModule_Dagger instance, SonarConfigInterface sonarConfig, SonarEventBus eventBus) {
        return instance.provideSonarEventGeneratorController(sonarConfig, eventBus);
    }

    /**
     * Mirrors the reporter helper below but takes the feedback response parser and no reports DAO.
     */
    public static SonarFeedbackReporter injectProvideSonarFeedbackReporter(SonarModule_Dagger instance, ServiceClient serviceClient, PlaybackHttpRequestBuilder playbackHttpRequestBuilder, HttpRequestBuilder httpRequestBuilder, SonarFeedbackResponseParser feedbackResponseParser) {
        return instance.provideSonarFeedbackReporter(serviceClient, playbackHttpRequestBuilder, httpRequestBuilder, feedbackResponseParser);
    }

    /**
     * The load test controller depends only on the headless streaming controller interface.
     */
    public static SonarLoadTestController injectProvideSonarLoadTestController(SonarModule_Dagger instance, HeadlessStreamingControllerInterface headlessStreamingController) {
        return instance.provideSonarLoadTestController(headlessStreamingController);
    }

    /**
     * Besides the shared network trio, the reporter receives the analyze response parser and the
     * SQLite reports DAO.
     */
    public static SonarReporter injectProvideSonarReporter(SonarModule_Dagger instance, ServiceClient serviceClient, PlaybackHttpRequestBuilder playbackHttpRequestBuilder, HttpRequestBuilder httpRequestBuilder, AnalyzeResponseParser analyzeResponseParser, SqlLiteSonarReportsDAO sqlLiteSonarReportsDAO) {
        return instance.provideSonarReporter(serviceClient, playbackHttpRequestBuilder, httpRequestBuilder, analyzeResponseParser, sqlLiteSonarReportsDAO);
    }

    /**
     * The widest helper: eleven resolved objects, in the order provideSonarSDK declares them, are
     * passed through and the resulting SonarClientSDK returned.
     */
    public static SonarClientSDK injectProvideSonarSDK(SonarModule_Dagger instance, SonarConfigInterface sonarConfig, SonarEventBus eventBus, SonarLoadTestController loadTestController, BootstrapController bootstrapController, MonitorController monitorController, SonarReporter sonarReporter, SonarFeedbackReporter sonarFeedbackReporter, SonarNotificationListenerController sonarNotificationListenerController, TroubleshootingResolver troubleshootingResolver, SonarEventGeneratorController sonarEventGeneratorController, SqlLiteSonarReportsDAO sqlLiteSonarReportsDAO) {
        return instance.provideSonarSDK(sonarConfig, eventBus, loadTestController, bootstrapController, monitorController, sonarReporter, sonarFeedbackReporter, sonarNotificationListenerController, troubleshootingResolver, sonarEventGeneratorController, sqlLiteSonarReportsDAO);
    }

    /**
     * Runs the twelve module calls in the order written. Java evaluates all get arguments of a
     * call left to right before that call starts, so each module method runs only after every
     * Provider it needs has answered. An exception from any get or module method ends the pass,
     * and the calls after it are never made.
     */
    @Override // dagger.MembersInjector
    public void injectMembers(SonarModule_Dagger instance) {
        // provideSonarSDK runs first and takes its controllers and reporters from their own
        // Providers, not from the results of the calls below, so moving the later lines does not
        // change what it receives.
        injectProvideSonarSDK(instance, this.sonarConfigProvider.get(), this.eventBusAndSonarEventBusProvider.get(), this.loadTestControllerProvider.get(), this.bootstrapControllerProvider.get(), this.monitorControllerProvider.get(), this.sonarReporterProvider.get(), this.sonarFeedbackReporterProvider.get(), this.sonarNotificationListenerControllerProvider.get(), this.troubleshootingResolverProvider.get(), this.sonarEventGeneratorControllerProvider.get(), this.sqlLiteSonarReportsDAOProvider.get());
        // Only one Provider is read here, the headless streaming controller.
        injectProvideSonarLoadTestController(instance, this.headlessStreamingControllerProvider.get());
        // Example of repeated reads: one pass calls serviceClientProvider.get() four times, here,
        // on the next line and in the reporter and feedback reporter calls, and each request
        // builder Provider is also read four times.
        injectProvideBootstrapController(instance, this.serviceClientProvider.get(), this.playbackHttpRequestBuilderProvider.get(), this.httpRequestBuilderProvider.get(), this.bootstrapResponseParserProvider.get(), this.bootstrapSynchronizerProvider.get());
        // The executor and connection manager given here come from Providers, not from the two
        // no-argument calls that follow.
        injectProvideBootstrapSynchronizer(instance, this.serviceClientProvider.get(), this.playbackHttpRequestBuilderProvider.get(), this.httpRequestBuilderProvider.get(), this.bootstrapResponseParserProvider.get(), this.networkConnectionManagerProvider.get(), this.scheduledExecutorServiceProvider.get());
        // These two calls take only the module; like every other call in this method, their return
        // values are dropped.
        injectProvideScheduledExecutorService(instance);
        injectProvideNetworkConnectionManager(instance);
        // sonarConfig, the event bus and sonarReporter are each read again after provideSonarSDK;
        // config and event bus are read a third time on the next line.
        injectProvideMonitorController(instance, this.sonarConfigProvider.get(), this.eventBusAndSonarEventBusProvider.get(), this.conditionsProcessorProvider.get(), this.actionsProcessorProvider.get(), this.sonarReporterProvider.get());
        injectProvideSonarEventGeneratorController(instance, this.sonarConfigProvider.get(), this.eventBusAndSonarEventBusProvider.get());
        // The reporter gets the analyze parser and reports DAO, while the feedback reporter on the
        // next line gets only the feedback parser; both share the network trio.
        injectProvideSonarReporter(instance, this.serviceClientProvider.get(), this.playbackHttpRequestBuilderProvider.get(), this.httpRequestBuilderProvider.get(), this.analyzeResponseParserProvider.get(), this.sqlLiteSonarReportsDAOProvider.get());
        injectProvideSonarFeedbackReporter(instance, this.serviceClientProvider.get(), this.playbackHttpRequestBuilderProvider.get(), this.httpRequestBuilderProvider.get(), this.feedbackResponseParserProvider.get());
        // The two monitor calls close the pass, each resolving one dependency: HttpGet for the
        // HTTP monitor, GatewayPing for the ping monitor.
        injectProvideHttpMonitor(instance, this.httpGetProvider.get());
        injectProvidePingMonitor(instance, this.gatewayPingProvider.get());
    }
}
