/*
 * Builds the object graph of the Sonar client SDK with one provider method per type, each either
 * constructing a new instance from its arguments or returning a process-wide instance. Providers
 * feed one another through their parameters: provideHttpGet and provideGatewayPing feed the two
 * monitors, the monitors feed ActionsProcessor, and that feeds MonitorController, which
 * provideSonarSDK combines with the reporters, bootstrap controller and other controllers. The
 * class holds no state. Calling a provider twice therefore yields two distinct objects unless it
 * returns a singleton.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.HttpRequestBuilder;
import com.amazon.avod.http.HttpRequestConfig;
import com.amazon.avod.http.PlaybackHttpRequestBuilder;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.media.downloadservice.BlockingDownloadAdapter;
import com.amazon.avod.media.downloadservice.internal.PrioritizingDownloadService;
import com.amazon.avod.perf.MetricsDebugger;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.sonarclientsdk.SonarClientSDK;
import com.amazon.avod.sonarclientsdk.bootstrap.BootstrapController;
import com.amazon.avod.sonarclientsdk.bootstrap.BootstrapSynchronizer;
import com.amazon.avod.sonarclientsdk.condition.ConditionsProcessorProvider;
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface;
import com.amazon.avod.sonarclientsdk.controller.SonarController;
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
import com.amazon.avod.sonarclientsdk.platform.metrics.SonarMetricReporter;
import com.amazon.avod.sonarclientsdk.report.SonarReporter;
import com.amazon.avod.sonarclientsdk.troubleshooting.TroubleshootingResolver;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.pvsonaractionservice.AnalyzeResponse;
import com.amazon.pvsonaractionservice.BootstrapResponse;
import com.amazon.pvsonaractionservice.CustomerFeedbackResponse;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SonarModule_Dagger {
    /**
     * Combines the monitors built by provideHttpMonitor and providePingMonitor into the processor
     * that provideMonitorController receives.
     */
    public ActionsProcessor provideActionsProcessor(HttpMonitor httpMonitor, PingMonitor pingMonitor) {
        return new ActionsProcessor(httpMonitor, pingMonitor);
    }

    /**
     * The analyze, bootstrap and feedback parsers all wrap their generated parser around the same
     * JacksonCache.OBJECT_MAPPER object.
     */
    public AnalyzeResponseParser provideAnalyzeResponseParser() {
        return new AnalyzeResponseParser(new AnalyzeResponse.Parser(JacksonCache.OBJECT_MAPPER));
    }

    /**
     * Wraps the PrioritizingDownloadService singleton; provideSonarSDK does not call this method
     * and builds its own adapter over the same singleton.
     */
    public BlockingDownloadAdapter provideBlockingDownloadAdapter() {
        return new BlockingDownloadAdapter(PrioritizingDownloadService.SingletonHolder.INSTANCE);
    }

    /**
     * Takes the synchronizer as its last argument, so provideBootstrapSynchronizer has to run
     * before this method.
     */
    public BootstrapController provideBootstrapController(ServiceClient serviceClient, PlaybackHttpRequestBuilder urlBuilder, HttpRequestBuilder httpRequestBuilder, BootstrapResponseParser bootstrapResponseParser, BootstrapSynchronizer bootstrapSynchronizer) {
        return new BootstrapController(serviceClient, urlBuilder, httpRequestBuilder, bootstrapResponseParser, bootstrapSynchronizer);
    }

    public BootstrapResponseParser provideBootstrapResponseParser() {
        return new BootstrapResponseParser(new BootstrapResponse.Parser(JacksonCache.OBJECT_MAPPER));
    }

    /**
     * Besides the client, builders and parser it shares with the bootstrap controller, the
     * synchronizer needs the network manager and the executor from
     * provideScheduledExecutorService.
     */
    public BootstrapSynchronizer provideBootstrapSynchronizer(ServiceClient serviceClient, PlaybackHttpRequestBuilder urlBuilder, HttpRequestBuilder httpRequestBuilder, BootstrapResponseParser bootstrapResponseParser, NetworkConnectionManager networkConnectionManager, ScheduledThreadPoolExecutor scheduledExecutorService) {
        return new BootstrapSynchronizer(serviceClient, urlBuilder, httpRequestBuilder, bootstrapResponseParser, networkConnectionManager, scheduledExecutorService);
    }

    public ConditionsProcessorProvider provideConditionsProcessorProvider() {
        return new ConditionsProcessorProvider();
    }

    public GatewayPing provideGatewayPing() {
        return new GatewayPing();
    }

    /**
     * Binds the interface to HeadlessStreamingController, the instance
     * provideSonarLoadTestController then receives.
     */
    public HeadlessStreamingControllerInterface provideHeadlessStreamingController() {
        return new HeadlessStreamingController();
    }

    public HttpGet provideHttpGet() {
        return new HttpGet();
    }

    public HttpMonitor provideHttpMonitor(HttpGet httpGet) {
        return new HttpMonitor(httpGet);
    }

    /**
     * Uses the shared HttpRequestConfig and MetricsDebugger instances, but each call still returns
     * a new builder.
     */
    public HttpRequestBuilder provideHttpRequestBuilder() {
        return new HttpRequestBuilder<>(HttpRequestConfig.SingletonHolder.INSTANCE, MetricsDebugger.SingletonHolder.sInstance);
    }

    /**
     * Joins config, event bus, condition processing, the actions processor and the reporter; the
     * bus and config should be the same instances given to the SDK provider.
     */
    public MonitorController provideMonitorController(SonarConfigInterface sonarConfig, SonarEventBus sonarEventBus, ConditionsProcessorProvider conditionsProcessorProvider, ActionsProcessor actionsProcessor, SonarReporter sonarReporter) {
        return new MonitorController(sonarConfig, sonarEventBus, conditionsProcessorProvider, actionsProcessor, sonarReporter);
    }

    /**
     * Returns the process-wide instance, so every consumer gets the same manager object rather
     * than a copy.
     */
    public NetworkConnectionManager provideNetworkConnectionManager() {
        return NetworkConnectionManager.SingletonHolder.sInstance;
    }

    public SonarNotificationListenerController provideNotificationListenerController() {
        return new SonarNotificationListenerController();
    }

    public PingMonitor providePingMonitor(GatewayPing gatewayPing) {
        return new PingMonitor(gatewayPing);
    }

    public PlaybackHttpRequestBuilder providePlaybackHttpRequestBuilder() {
        return PlaybackHttpRequestBuilder.newBuilder();
    }

    /**
     * Sizes the pool to a single thread named "BootstrapScheduler", so tasks scheduled on it run
     * one after another.
     */
    public ScheduledThreadPoolExecutor provideScheduledExecutorService() {
        ScheduledExecutorBuilder builder = ScheduledExecutorBuilder.newBuilder("BootstrapScheduler");
        builder.withFixedThreadPoolSize(1);
        builder.withDefaultCoreThreadExpiry();
        builder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
        return builder.build();
    }

    public ServiceClient provideServiceClient() {
        // Shared process-wide client, passed to the bootstrap, feedback and analyze paths alike.
        return ServiceClient.SingletonHolder.sInstance;
    }

    /**
     * Each call creates a separate bus; the event generator, monitor controller and SDK providers
     * each take a bus argument and share one only when given the same instance.
     */
    public SonarEventBus provideSonarEventBus() {
        return new SonarEventBus();
    }

    public SonarEventGeneratorController provideSonarEventGeneratorController(SonarConfigInterface sonarConfig, SonarEventBus eventBus) {
        return new SonarEventGeneratorController(sonarConfig, eventBus);
    }

    public SonarFeedbackReporter provideSonarFeedbackReporter(ServiceClient serviceClient, PlaybackHttpRequestBuilder urlBuilder, HttpRequestBuilder httpRequestBuilder, SonarFeedbackResponseParser sonarFeedbackResponseServiceParser) {
        return new SonarFeedbackReporter(serviceClient, urlBuilder, httpRequestBuilder, sonarFeedbackResponseServiceParser);
    }

    public SonarFeedbackResponseParser provideSonarFeedbackResponseParser() {
        return new SonarFeedbackResponseParser(new CustomerFeedbackResponse.Parser(JacksonCache.OBJECT_MAPPER));
    }

    /**
     * The load-test controller drives caching through the interface bound by
     * provideHeadlessStreamingController.
     */
    public SonarLoadTestController provideSonarLoadTestController(HeadlessStreamingControllerInterface headlessStreamingController) {
        return new SonarLoadTestController(headlessStreamingController);
    }

    public SonarReporter provideSonarReporter(ServiceClient serviceClient, PlaybackHttpRequestBuilder urlBuilder, HttpRequestBuilder httpRequestBuilder, AnalyzeResponseParser analyzeResponseServiceParser, SqlLiteSonarReportsDAO sqlLiteSonarReportsDAO) {
        return new SonarReporter(serviceClient, urlBuilder, httpRequestBuilder, analyzeResponseServiceParser, sqlLiteSonarReportsDAO);
    }

    /**
     * Constructor argument order differs from parameter order: the feedback reporter comes after a
     * new NetworkPropertyAccessor and is followed by a fresh BlockingDownloadAdapter, the
     * SonarMetricReporter companion instance, the event generator and the DAO. The result is typed
     * as SonarClientSDK.
     */
    public SonarClientSDK provideSonarSDK(SonarConfigInterface sonarConfig, SonarEventBus eventBus, SonarLoadTestController loadTestController, BootstrapController bootstrapController, MonitorController monitorController, SonarReporter sonarReporter, SonarFeedbackReporter sonarFeedbackReporter, SonarNotificationListenerController notificationListener, TroubleshootingResolver troubleshootingResolver, SonarEventGeneratorController eventGeneratorController, SqlLiteSonarReportsDAO sqlLiteSonarReportsDAO) {
        return new SonarController(sonarConfig, eventBus, loadTestController, bootstrapController, monitorController, sonarReporter, notificationListener, troubleshootingResolver, new NetworkPropertyAccessor(), sonarFeedbackReporter, new BlockingDownloadAdapter(PrioritizingDownloadService.SingletonHolder.INSTANCE), SonarMetricReporter.Companion.getInstance(), eventGeneratorController, sqlLiteSonarReportsDAO);
    }

    /**
     * Wraps the SonarSDKServerConfig companion instance in the internal config that the monitor,
     * event generator and SDK providers take.
     */
    public SonarConfigInterface provideSonarSDKConfig() {
        return new SonarSDKInternalConfig(SonarSDKServerConfig.Companion.getINSTANCE());
    }

    /**
     * Each call makes a DAO with its own new ReentrantReadWriteLock, so DAOs from separate calls
     * share no lock; provideSonarReporter and provideSonarSDK must be given the same DAO to use
     * one lock.
     */
    public SqlLiteSonarReportsDAO provideSqlLiteSonarReportsDAO() {
        return new SqlLiteSonarReportsDAO(new ReentrantReadWriteLock());
    }

    public TroubleshootingResolver provideTroubleshootingResolver() {
        return new TroubleshootingResolver();
    }
}
