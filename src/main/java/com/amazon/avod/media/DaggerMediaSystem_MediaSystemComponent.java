/*
 * Builds and holds the object graph for the media playback system: player and presentation
 * factories, content stores and content sessions, DRM and licensing, download and caching, media
 * event reporting, and network diagnostics. The constructor takes the module instances placed on
 * the Builder and creates one provider per binding. Each provider captures the providers it
 * depends on, so they are created in dependency order. DoubleCheck-wrapped providers cache a
 * single instance per component, while bare factories build a new object on each get. A
 * DelegateFactory closes the cycle between the ad plan factory and the first-match presentation
 * factory. The accessor methods build some objects inline from module methods and cached providers
 * rather than through the stored providers.
 */
package com.amazon.avod.media;

import android.content.Context;

import com.amazon.autobahntraceroute.AutobahnTracerouteModule_Dagger;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.CompositeContentSessionFactory;
import com.amazon.avod.content.CompositeContentSessionFactory_Factory;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.DashMiyagiContentSessionFactory;
import com.amazon.avod.content.DashMiyagiContentSessionFactory_Factory;
import com.amazon.avod.content.SmoothStreamingDashHeuristicsContentSesionFactory;
import com.amazon.avod.content.SmoothStreamingDashHeuristicsContentSesionFactory_Factory;
import com.amazon.avod.content.guice.ContentModule_Dagger;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvideContentStoreFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvideFileBackedComponentContentStoreFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvideManifestComponentContentStoreFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvideMemoryAllocatorFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvideMemoryBackedComponentContentStoreFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvideNetworkHistoryManagerFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvideSingleFileComponentContentStoreFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvideSmoothStreamingContentStoreFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvidesMediaComponentFactory;
import com.amazon.avod.content.smoothstream.storage.CompositeSmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.CompositeSmoothStreamingContentStore_Factory;
import com.amazon.avod.content.smoothstream.storage.DynamicManifestContentStore;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.MemoryAllocator;
import com.amazon.avod.content.smoothstream.storage.MemoryBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.singlefile.SingleFileContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.drm.DrmLicenseCleaner;
import com.amazon.avod.drm.DrmLicenseCleaner_Factory;
import com.amazon.avod.drm.DrmModule_Dagger;
import com.amazon.avod.drm.DrmModule_Dagger_ProvideBaseDrmSystemFactory;
import com.amazon.avod.drm.DrmModule_Dagger_ProvideLicenseCleanerFactory;
import com.amazon.avod.drm.playready.DrmSystemImpl;
import com.amazon.avod.drm.playready.DrmSystemImpl_Factory;
import com.amazon.avod.drm.playready.PlayReadyLicensingService;
import com.amazon.avod.drm.widevine.WidevineLicensingService;
import com.amazon.avod.http.HttpRequestBuilder;
import com.amazon.avod.http.PlaybackHttpRequestBuilder;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.media.ads.internal.AdEnabledVideoModule_Dagger;
import com.amazon.avod.media.ads.internal.AdEnabledVideoModule_Dagger_ProvideAdEnabledVideoPlayerFactory;
import com.amazon.avod.media.ads.internal.AdEnabledVideoModule_Dagger_ProvideAdPlanFactoryFactory;
import com.amazon.avod.media.ads.internal.AdEnabledVideoPlayer;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdPlanFactory;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdPlanFactory_Factory;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.ads.internal.AdUriProxy_Factory;
import com.amazon.avod.media.ads.internal.AndroidVideoPlayerV2Cache;
import com.amazon.avod.media.ads.internal.AndroidVideoPlayerV2Cache_Factory;
import com.amazon.avod.media.contentcache.ContentCachingModule_Dagger;
import com.amazon.avod.media.contentcache.ContentCachingModule_Dagger_ProvideCacheManagerFactory;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.contentcache.internal.ClientCacheConfig;
import com.amazon.avod.media.contentcache.internal.PrioritizingVideoCacheManager;
import com.amazon.avod.media.contentcache.internal.PrioritizingVideoCacheManager_Factory;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.media.download.DownloadModule_Dagger;
import com.amazon.avod.media.download.DownloadModule_Dagger_ProvideDownloadExecutorFactoryFactory;
import com.amazon.avod.media.download.DownloadModule_Dagger_ProvideDownloadLicenseManagerFactory;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.events.AloysiusBootstrapLoader;
import com.amazon.avod.media.events.BatchDispatcherListener;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaReportDispatcherServices;
import com.amazon.avod.media.events.PeriodicMediaEventScheduler;
import com.amazon.avod.media.events.clientapi.MediaReportClient;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideAppBootstrapLoaderFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideBatchDispatcherListenerFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideDBOpenHelperSupplierFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideMediaEventDAOFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideMediaEventDispatcherFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideMediaEventQueueFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideMediaReportClientFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideMediaReportDAOFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideMediaReportDispatcherServicesFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideScheduledExecutorServiceFactory;
import com.amazon.avod.media.events.dao.MediaEventDAO;
import com.amazon.avod.media.events.dao.MediaReportDAO;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.MediaSystemSharedContext_Factory;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader_Factory;
import com.amazon.avod.media.framework.network.MultiNetworkHistoryManager;
import com.amazon.avod.media.framework.network.MultiNetworkHistoryManager_Factory;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.AndroidPlatform_Factory;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.platform.power.AndroidLockFactory;
import com.amazon.avod.media.framework.platform.power.AndroidLockFactory_Factory;
import com.amazon.avod.media.framework.platform.power.PowerManagementLockFactory;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.framework.volume.VolumeManager_Factory;
import com.amazon.avod.media.guice.MediaModule_Dagger;
import com.amazon.avod.media.guice.MediaModule_Dagger_GetHeuristicsConfigurationSynchronizerAsMediaComponentFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideAdEnabledVideoPresentationFactoryFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideAndroidVideoPresentationFactoryFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideAppContextFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideConfigurablePlaybackSupportEvaluatorFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideContentUrlFetcherFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideDownloadServiceFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideExecutorServiceFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideFileSystemFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideImageVideoPresentationFactoryFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideMediaProfilerFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvidePlayReadyLicensingServiceFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvidePlaybackSupportEvaluatorFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvidePowerManagementLockFactoryFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideWidevineLicensingServiceFactory;
import com.amazon.avod.media.playback.FirstMatchVideoPresentationFactory;
import com.amazon.avod.media.playback.FirstMatchVideoPresentationFactory_Factory;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.android.AndroidVideoPlayer;
import com.amazon.avod.media.playback.android.AndroidVideoPlayerDiagnosticsController_Factory;
import com.amazon.avod.media.playback.android.AndroidVideoPlayer_Factory;
import com.amazon.avod.media.playback.android.AndroidVideoPresentationFactory;
import com.amazon.avod.media.playback.android.AndroidVideoPresentationFactory_Factory;
import com.amazon.avod.media.playback.image.ImageVideoPlayer;
import com.amazon.avod.media.playback.image.ImageVideoPlayerDiagnosticsController_Factory;
import com.amazon.avod.media.playback.image.ImageVideoPlayer_Factory;
import com.amazon.avod.media.playback.image.ImageVideoPresentationFactory;
import com.amazon.avod.media.playback.image.ImageVideoPresentationFactory_Factory;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDeviceReporter;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters_Factory_Factory;
import com.amazon.avod.media.playback.reporting.aloysius.SyeAloysiusReporters;
import com.amazon.avod.media.playback.reporting.aloysius.SyeAloysiusReporters_Factory_Factory;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger_ProvideAloysiusAudioReporterEventProducerFactory;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger_ProvideAloysiusDeviceFulfillmentReporterEventProducerFactory;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger_ProvideAloysiusDeviceReporterEventProducerFactory;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger_ProvideAloysiusDeviceReporterFactory;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger_ProvideAloysiusDisplayReporterFactory;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger_ProvideAloysiusNetworkReporterEventProducerFactory;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger_ProvideAloysiusWeblabReporterFactory;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger_ProvidePeriodicMediaEventSchedulerFactory;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger_ProvideQOSCommunicationServiceFactory;
import com.amazon.avod.media.playback.support.ConfigurablePlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.playback.support.RendererSchemeController_Factory;
import com.amazon.avod.media.service.AVODContentUrlFetcher;
import com.amazon.avod.media.service.AVODContentUrlFetcher_Factory;
import com.amazon.avod.media.service.PlayReadyAvodLicensingService;
import com.amazon.avod.media.service.PlayReadyAvodLicensingService_Factory;
import com.amazon.avod.media.service.WidevineAvodLicensingService;
import com.amazon.avod.media.service.WidevineAvodLicensingService_Factory;
import com.amazon.avod.media.service.playbackoptimizationservice.DefaultHeuristicsConfigurationSynchronizer;
import com.amazon.avod.media.service.playbackoptimizationservice.DefaultHeuristicsConfigurationSynchronizer_Factory;
import com.amazon.avod.mobileads.AdvertisingIdCollector;
import com.amazon.avod.playback.capability.BatteryInfoProvider;
import com.amazon.avod.playback.capability.BatteryInfoProvider_Factory;
import com.amazon.avod.playback.session.AdEnabledVideoPresentationFactory;
import com.amazon.avod.playback.session.AdEnabledVideoPresentationFactory_Factory;
import com.amazon.avod.playback.session.AmazonVideoPlayerFactory;
import com.amazon.avod.playback.session.AmazonVideoPlayerFactory_Factory;
import com.amazon.avod.playback.session.PlaybackSessionFactory;
import com.amazon.avod.playback.session.PlaybackSessionFactory_Factory;
import com.amazon.avod.playback.smoothstream.AdaptiveStreamingModule_Dagger;
import com.amazon.avod.playback.smoothstream.AdaptiveStreamingModule_Dagger_ProvideAdIdProviderFactory;
import com.amazon.avod.playback.smoothstream.AdaptiveStreamingModule_Dagger_ProvideContentSessionFactoryFactory;
import com.amazon.avod.playback.smoothstream.AdaptiveStreamingModule_Dagger_ProvidePlaybackClientsConfigFactory;
import com.amazon.avod.playback.smoothstream.AdaptiveStreamingModule_Dagger_ProvideVideoPresentationEventReporterFactory;
import com.amazon.avod.playback.smoothstream.SmoothStreamModule_Dagger;
import com.amazon.avod.playback.sye.SyeVideoPresentationFactory;
import com.amazon.avod.playback.sye.SyeVideoPresentationFactory_Factory;
import com.amazon.avod.playerheuristics.PlayerHeuristicsModule_Dagger;
import com.amazon.avod.qos.QoSModule_Dagger;
import com.amazon.avod.qos.QoSModule_Dagger_ProvideEventModelMediaComponentFactory;
import com.amazon.avod.qos.QoSModule_Dagger_ProvideEventReporterFactoryFactory;
import com.amazon.avod.qos.SimpleVideoPresentationEventReporter;
import com.amazon.avod.qos.SimpleVideoPresentationEventReporter_Factory;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter_Factory;
import com.amazon.avod.qos.internal.event.QosEventModelMediaComponent;
import com.amazon.avod.qos.internal.event.QosEventModelMediaComponent_Factory;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory_Factory;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.amazon.avod.qos.reporter.QosEventReporterFactory_Factory;
import com.amazon.avod.smoothstream.DashContentSessionFactory;
import com.amazon.avod.smoothstream.DashContentSessionFactory_Factory;
import com.amazon.avod.smoothstream.DashDownloadContentSessionFactory;
import com.amazon.avod.smoothstream.DashDownloadContentSessionFactory_Factory;
import com.amazon.avod.smoothstream.DashModule_Dagger;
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
import com.amazon.avod.sonarclientsdk.platform.AnalyzeResponseParser;
import com.amazon.avod.sonarclientsdk.platform.BootstrapResponseParser;
import com.amazon.avod.sonarclientsdk.platform.HeadlessStreamingControllerInterface;
import com.amazon.avod.sonarclientsdk.platform.SonarEventBus;
import com.amazon.avod.sonarclientsdk.platform.SonarFeedbackResponseParser;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideActionsProcessorFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideAnalyzeResponseParserFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideBootstrapControllerFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideBootstrapResponseParserFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideBootstrapSynchronizerFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideConditionsProcessorProviderFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideGatewayPingFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideHeadlessStreamingControllerFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideHttpGetFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideHttpMonitorFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideHttpRequestBuilderFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideMonitorControllerFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideNetworkConnectionManagerFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideNotificationListenerControllerFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvidePingMonitorFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvidePlaybackHttpRequestBuilderFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideScheduledExecutorServiceFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideServiceClientFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideSonarEventBusFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideSonarEventGeneratorControllerFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideSonarFeedbackReporterFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideSonarFeedbackResponseParserFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideSonarLoadTestControllerFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideSonarReporterFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideSonarSDKConfigFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideSonarSDKFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideSqlLiteSonarReportsDAOFactory;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger_ProvideTroubleshootingResolverFactory;
import com.amazon.avod.sonarclientsdk.report.SonarReporter;
import com.amazon.avod.sonarclientsdk.troubleshooting.TroubleshootingResolver;
import com.google.common.collect.ImmutableSet;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.SetFactory;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.inject.Provider;

/**
 * Implements the MediaSystem component interface. Every provider is a public field assigned once
 * in the constructor, and nothing is resolved until a caller invokes get, so building the
 * component triggers no module work. Providers wrapped in DoubleCheck hand out one lazily created
 * instance per component. Unwrapped ones call their factory or module method again on every get,
 * so a maintainer changing scoping changes whether state is shared.
 */
public final class DaggerMediaSystem_MediaSystemComponent implements MediaSystem.MediaSystemComponent {
    /**
     * Root of most bindings. It is cached, so every player, session factory, reporter and store
     * that takes the shared context gets the same instance. It is built from a no-argument factory
     * singleton, so it has no dependencies of its own.
     */
    public Provider<MediaSystemSharedContext> mediaSystemSharedContextProvider;

    /**
     * Held so that getEventReporterFactory can call the module method directly after construction.
     * It is assigned late in the constructor, which is fine because no accessor can run before the
     * constructor returns.
     */
    public QoSModule_Dagger qoSModule_Dagger;

    /**
     * Not cached. Each get calls the media module's provideAppContext with the cached shared
     * context, so the module method runs once per consumer that resolves it.
     */
    public Provider<Context> provideAppContextProvider;

    /**
     * Held so that getPlaybackMediaEventReportersFactory can rebuild the reporters by calling the
     * module's provide methods directly instead of going through the providers below.
     */
    public AloysiusReporterModule_Dagger aloysiusReporterModule_Dagger;

    /**
     * Unscoped, so every get constructs a new BatteryInfoProvider around the application context.
     * Each QosEventReporterFactory built from qosEventReporterFactoryProvider therefore receives
     * its own instance.
     */
    public Provider<BatteryInfoProvider> batteryInfoProvider;

    public Provider<QosEventReporterFactory> qosEventReporterFactoryProvider;

    public Provider<MediaEventProducer> provideAloysiusNetworkReporterEventProducerProvider;

    public Provider<VolumeManager> volumeManagerProvider;

    /**
     * The only event producer in the Aloysius set that is cached. The other five reporters are
     * rebuilt each time the set provider is resolved, while this one stays the same object.
     */
    public Provider<MediaEventProducer> provideAloysiusAudioReporterEventProducerProvider;

    /**
     * Cached and shared by the device reporters, the content session factories, the DRM system,
     * the download executor factory, the cache manager, the playback session factory and the
     * configurable support evaluator, so all of them see one scheme state.
     */
    public Provider<RendererSchemeController> rendererSchemeControllerProvider;

    public Provider<MediaEventProducer> provideAloysiusDeviceReporterEventProducerProvider;

    public Provider<MediaEventProducer> provideAloysiusDeviceFulfillmentReporterEventProducerProvider;

    public Provider<MediaEventProducer> provideAloysiusDisplayReporterProvider;

    public Provider<MediaEventProducer> provideAloysiusWeblabReporterProvider;

    /**
     * Multibound set of the six Aloysius producers. It is consumed by the batch dispatcher
     * listener and by both reporter factories (factoryProvider and factoryProvider2).
     */
    public Provider<Set<MediaEventProducer>> setOfMediaEventProducerProvider;

    public Provider<DBOpenHelperSupplier> provideDBOpenHelperSupplierProvider;

    public Provider<MediaEventDAO> provideMediaEventDAOProvider;

    public Provider<MediaReportDAO> provideMediaReportDAOProvider;

    /**
     * Central event queue, cached and built over the media event DAO. Every Aloysius reporter, the
     * dispatcher, the smooth-streaming presentation reporter and the ad plan factory write to or
     * read from this single queue.
     */
    public Provider<MediaEventQueue> provideMediaEventQueueProvider;

    public Provider<BatchDispatcherListener> provideBatchDispatcherListenerProvider;

    /**
     * Cached dispatcher that drains the queue. It combines the queue, the report DAO, the
     * dispatcher services, the media-event scheduled executor, the QoS reporter factory and the
     * batch listener.
     */
    public Provider<MediaEventDispatcher> provideMediaEventDispatcherProvider;

    public Provider<PeriodicMediaEventScheduler> providePeriodicMediaEventSchedulerProvider;

    public Provider<MediaReportClient> provideMediaReportClientProvider;

    public Provider<MediaReportDispatcherServices> provideMediaReportDispatcherServicesProvider;

    /**
     * Executor from the media event module. It is separate from
     * provideScheduledExecutorServiceProvider2, which comes from the Sonar module, so event
     * dispatch and Sonar work run on different executors.
     */
    public Provider<ScheduledExecutorService> provideScheduledExecutorServiceProvider;

    public Provider<AloysiusBootstrapLoader> provideAppBootstrapLoaderProvider;

    public Provider<AloysiusDeviceReporter> provideAloysiusDeviceReporterProvider;

    /**
     * Factory for Sye reporter groups. It takes the same seven inputs as factoryProvider2 but
     * yields SyeAloysiusReporters.Factory, and it is fed only into the Sye presentation factory.
     */
    public Provider<SyeAloysiusReporters.Factory> factoryProvider;

    public Provider<EventReporterFactory> provideEventReporterFactoryProvider;

    /**
     * Cached ad identifier collector, shared by the Sye presentation factory, the content URL
     * fetcher, the ad plan factory and the ad-enabled presentation factory.
     */
    public Provider<AdvertisingIdCollector> provideAdIdProvider;

    public Provider<SyeVideoPresentationFactory> syeVideoPresentationFactoryProvider;

    public Provider<ImageVideoPlayer> imageVideoPlayerProvider;

    public Provider<SimpleVideoPresentationEventReporter> simpleVideoPresentationEventReporterProvider;

    public Provider<VideoPresentationEventReporter> provideVideoPresentationEventReporterProvider;

    public Provider<ImageVideoPresentationFactory> imageVideoPresentationFactoryProvider;

    public MediaModule_Dagger mediaModule_Dagger;

    /**
     * Image presentation factory exposed as a VideoPresentationFactory. It is one of the three
     * members of setOfVideoPresentationFactoryProvider.
     */
    public Provider<VideoPresentationFactory> provideImageVideoPresentationFactoryProvider;

    public Provider<QOSCommunicationService> provideQOSCommunicationServiceProvider;

    public Provider<AndroidVideoPlayer> androidVideoPlayerProvider;

    public Provider<AndroidVideoPlayerV2Cache> androidVideoPlayerV2CacheProvider;

    public Provider<AndroidVideoPresentationFactory> androidVideoPresentationFactoryProvider;

    /**
     * Android presentation factory exposed as a VideoPresentationFactory. It is the second member
     * of the presentation factory set.
     */
    public Provider<VideoPresentationFactory> provideAndroidVideoPresentationFactoryProvider;

    public Provider<MultiNetworkHistoryManager> multiNetworkHistoryManagerProvider;

    public ContentModule_Dagger contentModule_Dagger;

    public Provider<NetworkHistoryManager> provideNetworkHistoryManagerProvider;

    public Provider<DownloadService> provideDownloadServiceProvider;

    public Provider<FileSystem> provideFileSystemProvider;

    public Provider<MediaProfiler> provideMediaProfilerProvider;

    public Provider<PlaybackNativeLibrariesLoader> playbackNativeLibrariesLoaderProvider;

    public Provider<MemoryAllocator> provideMemoryAllocatorProvider;

    public Provider<ExecutorService> provideExecutorServiceProvider;

    public Provider<FileBackedContentStore> provideFileBackedComponentContentStoreProvider;

    public Provider<MemoryBackedContentStore> provideMemoryBackedComponentContentStoreProvider;

    public Provider<DynamicManifestContentStore> provideManifestComponentContentStoreProvider;

    /**
     * Not cached, so each get builds a new composite store. It combines the three cached component
     * stores, so every composite sees the same memory, file and manifest stores.
     */
    public Provider<CompositeSmoothStreamingContentStore> compositeSmoothStreamingContentStoreProvider;

    public Provider<SmoothStreamingContentStore> provideSmoothStreamingContentStoreProvider;

    public Provider<SingleFileContentStore> provideSingleFileComponentContentStoreProvider;

    public Provider<DashContentSessionFactory> dashContentSessionFactoryProvider;

    public Provider<DashMiyagiContentSessionFactory> dashMiyagiContentSessionFactoryProvider;

    public Provider<SmoothStreamingDashHeuristicsContentSesionFactory> smoothStreamingDashHeuristicsContentSesionFactoryProvider;

    public Provider<DashDownloadContentSessionFactory> dashDownloadContentSessionFactoryProvider;

    public Provider<DefaultHeuristicsConfigurationSynchronizer> defaultHeuristicsConfigurationSynchronizerProvider;

    public Provider<CompositeContentSessionFactory> compositeContentSessionFactoryProvider;

    /**
     * Cached content session factory bound to the composite of the four DASH and smooth-streaming
     * session factories. Download, caching and playback all share it.
     */
    public Provider<ContentSessionFactory> provideContentSessionFactoryProvider;

    public Provider<PlaybackSupportEvaluator> providePlaybackSupportEvaluatorProvider;

    public Provider<PlayReadyAvodLicensingService> playReadyAvodLicensingServiceProvider;

    public Provider<PlayReadyLicensingService> providePlayReadyLicensingServiceProvider;

    public Provider<WidevineAvodLicensingService> widevineAvodLicensingServiceProvider;

    public Provider<WidevineLicensingService> provideWidevineLicensingServiceProvider;

    public Provider<DrmSystemImpl> drmSystemImplProvider;

    /**
     * Cached DRM system backed by DrmSystemImpl. The download executor factory, the download
     * license manager, the cache manager, the playback session factory and the license cleaner all
     * use this instance.
     */
    public Provider<BaseDrmSystem> provideBaseDrmSystemProvider;

    public Provider<ContentStore> provideContentStoreProvider;

    public Provider<QoSEventManagerFactory> qoSEventManagerFactoryProvider;

    public Provider<AVODContentUrlFetcher> aVODContentUrlFetcherProvider;

    public Provider<ContentUrlFetcher> provideContentUrlFetcherProvider;

    public Provider<DownloadExecutorFactory> provideDownloadExecutorFactoryProvider;

    public Provider<DownloadLicenseManager> provideDownloadLicenseManagerProvider;

    public Provider<ClientCacheConfig> providePlaybackClientsConfigProvider;

    public Provider<PrioritizingVideoCacheManager> prioritizingVideoCacheManagerProvider;

    public Provider<VideoCacheManager> provideCacheManagerProvider;

    public Provider<SmoothStreamingVideoPresentationEventReporter> smoothStreamingVideoPresentationEventReporterProvider;

    /**
     * Holds the DelegateFactory during construction and is then reassigned to the cached real
     * provider. Consumers created before the reassignment keep the delegate, which forwards to the
     * real provider once it is set.
     */
    public Provider<FirstMatchVideoPresentationFactory> firstMatchVideoPresentationFactoryProvider;

    public Provider<AdUriProxy> adUriProxyProvider;

    public Provider<AdManagerBasedAdPlanFactory> adManagerBasedAdPlanFactoryProvider;

    public Provider<AdPlanFactory> provideAdPlanFactoryProvider;

    public Provider<PlaybackMediaEventReporters.Factory> factoryProvider2;

    public Provider<PlaybackSessionFactory> playbackSessionFactoryProvider;

    public Provider<AndroidLockFactory> androidLockFactoryProvider;

    public Provider<PowerManagementLockFactory> providePowerManagementLockFactoryProvider;

    public Provider<AmazonVideoPlayerFactory> amazonVideoPlayerFactoryProvider;

    public Provider<AdEnabledVideoPlayer> provideAdEnabledVideoPlayerProvider;

    public Provider<AdEnabledVideoPresentationFactory> adEnabledVideoPresentationFactoryProvider;

    public Provider<VideoPresentationFactory> provideAdEnabledVideoPresentationFactoryProvider;

    /**
     * Set of the image, Android and ad-enabled presentation factories. It is passed with the Sye
     * factory into the first-match presentation factory.
     */
    public Provider<Set<VideoPresentationFactory>> setOfVideoPresentationFactoryProvider;

    public Provider<ConfigurablePlaybackSupportEvaluator> provideConfigurablePlaybackSupportEvaluatorProvider;

    public PlayerHeuristicsModule_Dagger playerHeuristicsModule_Dagger;

    public Provider<DrmLicenseCleaner> drmLicenseCleanerProvider;

    public Provider<MediaComponent> provideLicenseCleanerProvider;

    public Provider<MediaComponent> getHeuristicsConfigurationSynchronizerAsMediaComponentProvider;

    public Provider<MediaComponent> providesMediaComponentProvider;

    /**
     * Set of four MediaComponent bindings: the QoS event model, the DRM license cleaner, the
     * heuristics configuration synchronizer and a component built from the file-backed content
     * store.
     */
    public Provider<Set<MediaComponent>> setOfMediaComponentProvider;

    public SmoothStreamModule_Dagger smoothStreamModule_Dagger;

    public DashModule_Dagger dashModule_Dagger;

    public AutobahnTracerouteModule_Dagger autobahnTracerouteModule_Dagger;

    public Provider<SonarConfigInterface> provideSonarSDKConfigProvider;

    public Provider<SonarEventBus> provideSonarEventBusProvider;

    public Provider<HeadlessStreamingControllerInterface> provideHeadlessStreamingControllerProvider;

    public Provider<SonarLoadTestController> provideSonarLoadTestControllerProvider;

    public Provider<ServiceClient> provideServiceClientProvider;

    public Provider<PlaybackHttpRequestBuilder> providePlaybackHttpRequestBuilderProvider;

    public Provider<HttpRequestBuilder> provideHttpRequestBuilderProvider;

    public Provider<BootstrapResponseParser> provideBootstrapResponseParserProvider;

    public Provider<NetworkConnectionManager> provideNetworkConnectionManagerProvider;

    /**
     * Sonar's own ScheduledThreadPoolExecutor. It is cached and used only by the bootstrap
     * synchronizer.
     */
    public Provider<ScheduledThreadPoolExecutor> provideScheduledExecutorServiceProvider2;

    public Provider<BootstrapSynchronizer> provideBootstrapSynchronizerProvider;

    public Provider<BootstrapController> provideBootstrapControllerProvider;

    public Provider<ConditionsProcessorProvider> provideConditionsProcessorProvider;

    public Provider<HttpGet> provideHttpGetProvider;

    public Provider<HttpMonitor> provideHttpMonitorProvider;

    public Provider<GatewayPing> provideGatewayPingProvider;

    public Provider<PingMonitor> providePingMonitorProvider;

    public Provider<ActionsProcessor> provideActionsProcessorProvider;

    public Provider<AnalyzeResponseParser> provideAnalyzeResponseParserProvider;

    public Provider<SqlLiteSonarReportsDAO> provideSqlLiteSonarReportsDAOProvider;

    public Provider<SonarReporter> provideSonarReporterProvider;

    public Provider<MonitorController> provideMonitorControllerProvider;

    public Provider<SonarFeedbackResponseParser> provideSonarFeedbackResponseParserProvider;

    public Provider<SonarFeedbackReporter> provideSonarFeedbackReporterProvider;

    public Provider<SonarNotificationListenerController> provideNotificationListenerControllerProvider;

    public Provider<TroubleshootingResolver> provideTroubleshootingResolverProvider;

    public Provider<SonarEventGeneratorController> provideSonarEventGeneratorControllerProvider;

    /**
     * Cached Sonar client SDK. It aggregates the config, event bus, load-test, bootstrap, monitor,
     * reporter, feedback, notification, troubleshooting and event-generator controllers, plus the
     * reports DAO.
     */
    public Provider<SonarClientSDK> provideSonarSDKProvider;

    public Provider<QosEventModelMediaComponent> qosEventModelMediaComponentProvider;

    /**
     * QoS module binding of the cached event model component as a MediaComponent. It is one of the
     * four members of setOfMediaComponentProvider.
     */
    public Provider<MediaComponent> provideEventModelMediaComponentProvider;

    /**
     * Creates every provider in dependency order, because each factory captures references to the
     * providers passed to it at creation time. Passing a field that is still null would store null
     * in that factory. The constructor reads the Builder's module fields without checking them
     * here, so any module the caller leaves unset is passed along as null. No get call happens
     * during construction, so no module method runs here.
     */
    public DaggerMediaSystem_MediaSystemComponent(Builder builder) {
      // Stored first so that getContext and the other accessors can reach the media module. The
      // constructor itself reads builder.mediaModule_Dagger directly.
      this.mediaModule_Dagger = builder.mediaModule_Dagger;
      // The shared-context factory takes no arguments. Wrapping it in DoubleCheck makes the first
      // get create the context and every later get return that same object.
      this.mediaSystemSharedContextProvider = DoubleCheck.provider(MediaSystemSharedContext_Factory.INSTANCE);
      this.provideAppContextProvider = new MediaModule_Dagger_ProvideAppContextFactory(builder.mediaModule_Dagger, mediaSystemSharedContextProvider);
      // Start of the persistence chain: context, then DB open-helper supplier, then event DAO,
      // then event queue. Each link is cached, so the queue and the report DAO share one supplier.
      this.provideDBOpenHelperSupplierProvider = DoubleCheck.provider(new MediaEventModule_Dagger_ProvideDBOpenHelperSupplierFactory(builder.mediaEventModule_Dagger, provideAppContextProvider));
      this.provideMediaEventDAOProvider = DoubleCheck.provider(new MediaEventModule_Dagger_ProvideMediaEventDAOFactory(builder.mediaEventModule_Dagger, provideDBOpenHelperSupplierProvider));
      this.provideMediaEventQueueProvider = DoubleCheck.provider(new MediaEventModule_Dagger_ProvideMediaEventQueueFactory(builder.mediaEventModule_Dagger, provideMediaEventDAOProvider));
      // The report DAO reuses the cached DB open-helper supplier and also receives the application
      // context.
      this.provideMediaReportDAOProvider = DoubleCheck.provider(new MediaEventModule_Dagger_ProvideMediaReportDAOFactory(builder.mediaEventModule_Dagger, provideDBOpenHelperSupplierProvider, provideAppContextProvider));
      this.provideMediaReportClientProvider = DoubleCheck.provider(new MediaEventModule_Dagger_ProvideMediaReportClientFactory(builder.mediaEventModule_Dagger));
      // Dispatcher services depend only on the cached report client, so both are created once per
      // component.
      this.provideMediaReportDispatcherServicesProvider = DoubleCheck.provider(new MediaEventModule_Dagger_ProvideMediaReportDispatcherServicesFactory(builder.mediaEventModule_Dagger, provideMediaReportClientProvider));
      this.provideScheduledExecutorServiceProvider = DoubleCheck.provider(new MediaEventModule_Dagger_ProvideScheduledExecutorServiceFactory(builder.mediaEventModule_Dagger));
      this.batteryInfoProvider = new BatteryInfoProvider_Factory(provideAppContextProvider);
      // Unscoped, so each get yields a new QosEventReporterFactory over the shared context and a
      // fresh BatteryInfoProvider. Several consumers below hold this provider.
      this.qosEventReporterFactoryProvider = new QosEventReporterFactory_Factory(mediaSystemSharedContextProvider, batteryInfoProvider);
      // The network producer is not cached. Every resolution of the producer set builds a new one
      // over the shared queue.
      this.provideAloysiusNetworkReporterEventProducerProvider = AloysiusReporterModule_Dagger_ProvideAloysiusNetworkReporterEventProducerFactory.create(builder.aloysiusReporterModule_Dagger, provideMediaEventQueueProvider);
      this.volumeManagerProvider = new VolumeManager_Factory(provideAppContextProvider);
      // Cached audio producer that reads volume through an unscoped VolumeManager provider, which
      // builds a new VolumeManager each time.
      this.provideAloysiusAudioReporterEventProducerProvider = DoubleCheck.provider(AloysiusReporterModule_Dagger_ProvideAloysiusAudioReporterEventProducerFactory.create(builder.aloysiusReporterModule_Dagger, provideMediaEventQueueProvider, volumeManagerProvider));
      this.rendererSchemeControllerProvider = DoubleCheck.provider(RendererSchemeController_Factory.create());
      // Device event producer that takes the queue, context and cached renderer scheme controller.
      // These are the same inputs as the unscoped AloysiusDeviceReporter provider created below,
      // but it is a separate binding.
      this.provideAloysiusDeviceReporterEventProducerProvider = AloysiusReporterModule_Dagger_ProvideAloysiusDeviceReporterEventProducerFactory.create(builder.aloysiusReporterModule_Dagger, provideMediaEventQueueProvider, provideAppContextProvider, rendererSchemeControllerProvider);
      this.provideAloysiusDeviceFulfillmentReporterEventProducerProvider = AloysiusReporterModule_Dagger_ProvideAloysiusDeviceFulfillmentReporterEventProducerFactory.create(builder.aloysiusReporterModule_Dagger, provideMediaEventQueueProvider);
      this.provideAloysiusDisplayReporterProvider = AloysiusReporterModule_Dagger_ProvideAloysiusDisplayReporterFactory.create(builder.aloysiusReporterModule_Dagger, provideMediaEventQueueProvider, provideAppContextProvider);
      this.provideAloysiusWeblabReporterProvider = AloysiusReporterModule_Dagger_ProvideAloysiusWeblabReporterFactory.create(builder.aloysiusReporterModule_Dagger, provideMediaEventQueueProvider);
      // SetFactory.builder(6, 0) declares six individual providers and no collection providers.
      // Each get of the set calls all six providers, so the five unscoped producers are new
      // objects every time while the audio producer repeats.
      this.setOfMediaEventProducerProvider = SetFactory.<MediaEventProducer>builder(6, 0)
          .addProvider(provideAloysiusNetworkReporterEventProducerProvider)
          .addProvider(provideAloysiusAudioReporterEventProducerProvider)
          .addProvider(provideAloysiusDeviceReporterEventProducerProvider)
          .addProvider(provideAloysiusDeviceFulfillmentReporterEventProducerProvider)
          .addProvider(provideAloysiusDisplayReporterProvider)
          .addProvider(provideAloysiusWeblabReporterProvider)
          .build();
      // The batch listener is cached. It resolves the producer set when it is first created and
      // keeps that set of producers from then on.
      this.provideBatchDispatcherListenerProvider = DoubleCheck.provider(new MediaEventModule_Dagger_ProvideBatchDispatcherListenerFactory(builder.mediaEventModule_Dagger, setOfMediaEventProducerProvider));
      // Cached dispatcher. Its seven inputs tie the queue, the report storage and delivery, the
      // event executor and QoS reporting together into one instance.
      this.provideMediaEventDispatcherProvider = DoubleCheck.provider(new MediaEventModule_Dagger_ProvideMediaEventDispatcherFactory(builder.mediaEventModule_Dagger, provideMediaEventQueueProvider, provideMediaReportDAOProvider, provideMediaReportDispatcherServicesProvider, provideScheduledExecutorServiceProvider, qosEventReporterFactoryProvider, provideBatchDispatcherListenerProvider));
      // Scheduler provider with no dependencies. It is not cached, and the reporter factories
      // receive the provider itself rather than an instance.
      this.providePeriodicMediaEventSchedulerProvider = AloysiusReporterModule_Dagger_ProvidePeriodicMediaEventSchedulerFactory.create(builder.aloysiusReporterModule_Dagger);
      // Cached bootstrap loader that shares the report client, dispatcher, dispatcher services and
      // event executor with the dispatcher path.
      this.provideAppBootstrapLoaderProvider = DoubleCheck.provider(new MediaEventModule_Dagger_ProvideAppBootstrapLoaderFactory(builder.mediaEventModule_Dagger, provideMediaReportClientProvider, provideMediaEventDispatcherProvider, provideMediaReportDispatcherServicesProvider, provideScheduledExecutorServiceProvider));
      this.provideAloysiusDeviceReporterProvider = AloysiusReporterModule_Dagger_ProvideAloysiusDeviceReporterFactory.create(builder.aloysiusReporterModule_Dagger, provideMediaEventQueueProvider, provideAppContextProvider, rendererSchemeControllerProvider);
      // Built with the same seven inputs as factoryProvider2, so Sye and standard playback
      // reporters draw on one queue, one dispatcher and one bootstrap loader.
      this.factoryProvider = SyeAloysiusReporters_Factory_Factory.create(provideMediaEventQueueProvider, provideMediaEventDispatcherProvider, providePeriodicMediaEventSchedulerProvider, setOfMediaEventProducerProvider, provideAppBootstrapLoaderProvider, provideAppContextProvider, provideAloysiusDeviceReporterProvider);
      // Unscoped. Each get passes a new QosEventReporterFactory to the QoS module's
      // provideEventReporterFactory.
      this.provideEventReporterFactoryProvider = new QoSModule_Dagger_ProvideEventReporterFactoryFactory(builder.qoSModule_Dagger, qosEventReporterFactoryProvider);
      this.provideAdIdProvider = DoubleCheck.provider(new AdaptiveStreamingModule_Dagger_ProvideAdIdProviderFactory(builder.adaptiveStreamingModule_Dagger));
      // The Sye presentation factory is unscoped. It combines the Sye reporter factory, the
      // context, the event reporter factory, the cached ad id collector and the shared context.
      this.syeVideoPresentationFactoryProvider = new SyeVideoPresentationFactory_Factory(factoryProvider, provideAppContextProvider, provideEventReporterFactoryProvider, provideAdIdProvider, mediaSystemSharedContextProvider);
      this.imageVideoPlayerProvider = new ImageVideoPlayer_Factory(mediaSystemSharedContextProvider);
      this.simpleVideoPresentationEventReporterProvider = new SimpleVideoPresentationEventReporter_Factory(qosEventReporterFactoryProvider);
      this.provideVideoPresentationEventReporterProvider = new AdaptiveStreamingModule_Dagger_ProvideVideoPresentationEventReporterFactory(builder.adaptiveStreamingModule_Dagger, simpleVideoPresentationEventReporterProvider);
      // Image presentation path: image player (unscoped), simple presentation event reporter,
      // diagnostics controller singleton and context.
      this.imageVideoPresentationFactoryProvider = new ImageVideoPresentationFactory_Factory(imageVideoPlayerProvider, provideVideoPresentationEventReporterProvider, ImageVideoPlayerDiagnosticsController_Factory.INSTANCE, provideAppContextProvider);
      this.provideImageVideoPresentationFactoryProvider = new MediaModule_Dagger_ProvideImageVideoPresentationFactoryFactory(builder.mediaModule_Dagger, imageVideoPresentationFactoryProvider);
      // Cached QoS communication service, shared by Android players, the player cache, the
      // licensing services, the URL fetcher, ad components and the playback session factory.
      this.provideQOSCommunicationServiceProvider = DoubleCheck.provider(AloysiusReporterModule_Dagger_ProvideQOSCommunicationServiceFactory.create(builder.aloysiusReporterModule_Dagger));
      this.androidVideoPlayerProvider = new AndroidVideoPlayer_Factory(mediaSystemSharedContextProvider, provideQOSCommunicationServiceProvider);
      // The player cache is cached, so the Android presentation factory, the ad URI proxy and the
      // ad plan factory all share one cache. Individual Android players are not cached.
      this.androidVideoPlayerV2CacheProvider = DoubleCheck.provider(new AndroidVideoPlayerV2Cache_Factory(mediaSystemSharedContextProvider, provideQOSCommunicationServiceProvider));
      this.androidVideoPresentationFactoryProvider = new AndroidVideoPresentationFactory_Factory(androidVideoPlayerProvider, provideVideoPresentationEventReporterProvider, AndroidVideoPlayerDiagnosticsController_Factory.INSTANCE, mediaSystemSharedContextProvider, provideQOSCommunicationServiceProvider, androidVideoPlayerV2CacheProvider);
      this.provideAndroidVideoPresentationFactoryProvider = new MediaModule_Dagger_ProvideAndroidVideoPresentationFactoryFactory(builder.mediaModule_Dagger, androidVideoPresentationFactoryProvider);
      // Network history goes through two cached layers: a MultiNetworkHistoryManager over the
      // context, then the content module's NetworkHistoryManager binding over it.
      this.multiNetworkHistoryManagerProvider = DoubleCheck.provider(new MultiNetworkHistoryManager_Factory(provideAppContextProvider));
      this.provideNetworkHistoryManagerProvider = DoubleCheck.provider(new ContentModule_Dagger_ProvideNetworkHistoryManagerFactory(builder.contentModule_Dagger, multiNetworkHistoryManagerProvider));
      this.provideDownloadServiceProvider = DoubleCheck.provider(new MediaModule_Dagger_ProvideDownloadServiceFactory(builder.mediaModule_Dagger));
      // File system binding fed by the Android platform factory singleton. It is not cached, so
      // each get calls the media module again.
      this.provideFileSystemProvider = new MediaModule_Dagger_ProvideFileSystemFactory(builder.mediaModule_Dagger, AndroidPlatform_Factory.INSTANCE);
      this.provideMediaProfilerProvider = DoubleCheck.provider(new MediaModule_Dagger_ProvideMediaProfilerFactory(builder.mediaModule_Dagger));
      this.playbackNativeLibrariesLoaderProvider = DoubleCheck.provider(new PlaybackNativeLibrariesLoader_Factory(mediaSystemSharedContextProvider));
      // The memory allocator depends on the cached native-library loader, so the loader is created
      // before the allocator on first use.
      this.provideMemoryAllocatorProvider = DoubleCheck.provider(new ContentModule_Dagger_ProvideMemoryAllocatorFactory(builder.contentModule_Dagger, playbackNativeLibrariesLoaderProvider));
      // Unscoped executor binding. Each get calls the media module with the shared context, and
      // its consumers (file store, DRM, ad proxy, license cleaner) each resolve it when they are
      // first built.
      this.provideExecutorServiceProvider = new MediaModule_Dagger_ProvideExecutorServiceFactory(builder.mediaModule_Dagger, mediaSystemSharedContextProvider);
      // Cached file-backed store built from context, file system and executor. The memory-backed
      // store, the single-file store, the session factories and a media component all reuse this
      // instance.
      this.provideFileBackedComponentContentStoreProvider = DoubleCheck.provider(new ContentModule_Dagger_ProvideFileBackedComponentContentStoreFactory(builder.contentModule_Dagger, provideAppContextProvider, provideFileSystemProvider, provideExecutorServiceProvider));
      // The memory-backed store receives both the allocator and the file-backed store, so it is
      // created after both.
      this.provideMemoryBackedComponentContentStoreProvider = DoubleCheck.provider(new ContentModule_Dagger_ProvideMemoryBackedComponentContentStoreFactory(builder.contentModule_Dagger, provideMemoryAllocatorProvider, provideFileBackedComponentContentStoreProvider));
      this.provideManifestComponentContentStoreProvider = DoubleCheck.provider(new ContentModule_Dagger_ProvideManifestComponentContentStoreFactory(builder.contentModule_Dagger));
      this.compositeSmoothStreamingContentStoreProvider = new CompositeSmoothStreamingContentStore_Factory(provideMemoryBackedComponentContentStoreProvider, provideFileBackedComponentContentStoreProvider, provideManifestComponentContentStoreProvider);
      this.provideSmoothStreamingContentStoreProvider = new ContentModule_Dagger_ProvideSmoothStreamingContentStoreFactory(builder.contentModule_Dagger, compositeSmoothStreamingContentStoreProvider);
      this.provideSingleFileComponentContentStoreProvider = DoubleCheck.provider(new ContentModule_Dagger_ProvideSingleFileComponentContentStoreFactory(builder.contentModule_Dagger, provideFileBackedComponentContentStoreProvider));
      // DASH session factory, cached. It is the only one of the four session factories besides the
      // download factory that also takes the single-file store.
      this.dashContentSessionFactoryProvider = DoubleCheck.provider(new DashContentSessionFactory_Factory(provideNetworkHistoryManagerProvider, mediaSystemSharedContextProvider, provideDownloadServiceProvider, provideFileSystemProvider, provideMediaProfilerProvider, provideSmoothStreamingContentStoreProvider, playbackNativeLibrariesLoaderProvider, rendererSchemeControllerProvider, provideFileBackedComponentContentStoreProvider, provideSingleFileComponentContentStoreProvider));
      // The Miyagi DASH factory is not wrapped in DoubleCheck, unlike its three siblings, and it
      // takes no single-file store.
      this.dashMiyagiContentSessionFactoryProvider = new DashMiyagiContentSessionFactory_Factory(provideNetworkHistoryManagerProvider, mediaSystemSharedContextProvider, provideDownloadServiceProvider, provideFileSystemProvider, provideMediaProfilerProvider, provideSmoothStreamingContentStoreProvider, playbackNativeLibrariesLoaderProvider, rendererSchemeControllerProvider, provideFileBackedComponentContentStoreProvider);
      this.smoothStreamingDashHeuristicsContentSesionFactoryProvider = DoubleCheck.provider(new SmoothStreamingDashHeuristicsContentSesionFactory_Factory(provideNetworkHistoryManagerProvider, mediaSystemSharedContextProvider, provideDownloadServiceProvider, provideFileSystemProvider, provideMediaProfilerProvider, provideSmoothStreamingContentStoreProvider, playbackNativeLibrariesLoaderProvider, rendererSchemeControllerProvider, provideFileBackedComponentContentStoreProvider));
      this.dashDownloadContentSessionFactoryProvider = DoubleCheck.provider(new DashDownloadContentSessionFactory_Factory(provideNetworkHistoryManagerProvider, mediaSystemSharedContextProvider, provideDownloadServiceProvider, provideFileSystemProvider, provideMediaProfilerProvider, provideSmoothStreamingContentStoreProvider, playbackNativeLibrariesLoaderProvider, rendererSchemeControllerProvider, provideFileBackedComponentContentStoreProvider, provideSingleFileComponentContentStoreProvider));
      // Cached heuristics synchronizer. It is passed both into the composite session factory and
      // into the media component set, so both see the same instance.
      this.defaultHeuristicsConfigurationSynchronizerProvider = DoubleCheck.provider(new DefaultHeuristicsConfigurationSynchronizer_Factory(provideEventReporterFactoryProvider));
      // Combines the four session factories with the heuristics synchronizer, and the composite is
      // then exposed through the adaptive streaming module as the ContentSessionFactory.
      this.compositeContentSessionFactoryProvider = DoubleCheck.provider(new CompositeContentSessionFactory_Factory(dashContentSessionFactoryProvider, dashMiyagiContentSessionFactoryProvider, smoothStreamingDashHeuristicsContentSesionFactoryProvider, dashDownloadContentSessionFactoryProvider, defaultHeuristicsConfigurationSynchronizerProvider));
      this.provideContentSessionFactoryProvider = DoubleCheck.provider(new AdaptiveStreamingModule_Dagger_ProvideContentSessionFactoryFactory(builder.adaptiveStreamingModule_Dagger, compositeContentSessionFactoryProvider));
      this.providePlaybackSupportEvaluatorProvider = DoubleCheck.provider(new MediaModule_Dagger_ProvidePlaybackSupportEvaluatorFactory(builder.mediaModule_Dagger));
      // Licensing services are built unscoped and then wrapped by cached module bindings, so one
      // PlayReady and one Widevine service exist per component.
      this.playReadyAvodLicensingServiceProvider = new PlayReadyAvodLicensingService_Factory(providePlaybackSupportEvaluatorProvider, provideQOSCommunicationServiceProvider);
      this.providePlayReadyLicensingServiceProvider = DoubleCheck.provider(new MediaModule_Dagger_ProvidePlayReadyLicensingServiceFactory(builder.mediaModule_Dagger, playReadyAvodLicensingServiceProvider));
      this.widevineAvodLicensingServiceProvider = new WidevineAvodLicensingService_Factory(providePlaybackSupportEvaluatorProvider, provideQOSCommunicationServiceProvider);
      this.provideWidevineLicensingServiceProvider = DoubleCheck.provider(new MediaModule_Dagger_ProvideWidevineLicensingServiceFactory(builder.mediaModule_Dagger, widevineAvodLicensingServiceProvider));
      // The DRM implementation takes both licensing services, the renderer controller, the event
      // reporter factory, the executor and the profiler. It is cached, so the base DRM binding
      // wraps one instance.
      this.drmSystemImplProvider = DoubleCheck.provider(new DrmSystemImpl_Factory(rendererSchemeControllerProvider, provideEventReporterFactoryProvider, provideExecutorServiceProvider, providePlayReadyLicensingServiceProvider, provideWidevineLicensingServiceProvider, provideMediaProfilerProvider));
      this.provideBaseDrmSystemProvider = DoubleCheck.provider(new DrmModule_Dagger_ProvideBaseDrmSystemFactory(builder.drmModule_Dagger, drmSystemImplProvider));
      // A separate ContentStore binding over the same unscoped composite provider. Each get may
      // yield a new composite over the shared component stores.
      this.provideContentStoreProvider = new ContentModule_Dagger_ProvideContentStoreFactory(builder.contentModule_Dagger, compositeSmoothStreamingContentStoreProvider);
      // Cached QoS event manager factory, shared by downloads and the cache manager.
      this.qoSEventManagerFactoryProvider = DoubleCheck.provider(new QoSEventManagerFactory_Factory(mediaSystemSharedContextProvider, qosEventReporterFactoryProvider));
      this.aVODContentUrlFetcherProvider = new AVODContentUrlFetcher_Factory(provideMediaProfilerProvider, providePlaybackSupportEvaluatorProvider, provideAdIdProvider, provideQOSCommunicationServiceProvider);
      this.provideContentUrlFetcherProvider = new MediaModule_Dagger_ProvideContentUrlFetcherFactory(builder.mediaModule_Dagger, aVODContentUrlFetcherProvider);
      // The download executor factory pulls in DRM, content store, session factory, QoS manager
      // factory, URL fetcher and renderer controller, so all of those must be created before this
      // line.
      this.provideDownloadExecutorFactoryProvider = DoubleCheck.provider(new DownloadModule_Dagger_ProvideDownloadExecutorFactoryFactory(builder.downloadModule_Dagger, provideBaseDrmSystemProvider, provideContentStoreProvider, provideContentSessionFactoryProvider, qoSEventManagerFactoryProvider, provideContentUrlFetcherProvider, rendererSchemeControllerProvider));
      this.provideDownloadLicenseManagerProvider = DoubleCheck.provider(new DownloadModule_Dagger_ProvideDownloadLicenseManagerFactory(builder.downloadModule_Dagger, provideBaseDrmSystemProvider));
      this.providePlaybackClientsConfigProvider = DoubleCheck.provider(new AdaptiveStreamingModule_Dagger_ProvidePlaybackClientsConfigFactory(builder.adaptiveStreamingModule_Dagger));
      // The cache manager takes eleven dependencies, including the cached playback client config
      // created just above. It is then exposed as VideoCacheManager through the caching module.
      this.prioritizingVideoCacheManagerProvider = DoubleCheck.provider(new PrioritizingVideoCacheManager_Factory(provideBaseDrmSystemProvider, provideAppContextProvider, provideContentSessionFactoryProvider, provideFileSystemProvider, provideContentStoreProvider, qoSEventManagerFactoryProvider, provideContentUrlFetcherProvider, qosEventReporterFactoryProvider, playbackNativeLibrariesLoaderProvider, rendererSchemeControllerProvider, providePlaybackClientsConfigProvider));
      this.provideCacheManagerProvider = DoubleCheck.provider(new ContentCachingModule_Dagger_ProvideCacheManagerFactory(builder.contentCachingModule_Dagger, prioritizingVideoCacheManagerProvider));
      // Unscoped smooth-streaming presentation reporter over the QoS reporter factory, shared
      // context and event queue. The playback session factory receives this provider.
      this.smoothStreamingVideoPresentationEventReporterProvider = new SmoothStreamingVideoPresentationEventReporter_Factory(qosEventReporterFactoryProvider, mediaSystemSharedContextProvider, provideMediaEventQueueProvider);
      // The ad plan factory needs the first-match presentation factory before it exists; a delegate breaks the cycle.
      DelegateFactory<FirstMatchVideoPresentationFactory> firstMatchVideoPresentationFactoryDelegate = new DelegateFactory<>();
      this.firstMatchVideoPresentationFactoryProvider = firstMatchVideoPresentationFactoryDelegate;
      // Cached ad URI proxy. It shares download service, file system, executor, QoS service and
      // the player cache, and it is used by the ad plan factory, the playback session factory and
      // the ad-enabled presentation factory.
      this.adUriProxyProvider = DoubleCheck.provider(new AdUriProxy_Factory(provideDownloadServiceProvider, provideFileSystemProvider, provideExecutorServiceProvider, provideQOSCommunicationServiceProvider, androidVideoPlayerV2CacheProvider));
      // Receives the delegate, not the real first-match provider, because the real provider
      // depends on a set that reaches back to this ad plan factory through the ad-enabled
      // presentation factory.
      this.adManagerBasedAdPlanFactoryProvider = new AdManagerBasedAdPlanFactory_Factory(mediaSystemSharedContextProvider, firstMatchVideoPresentationFactoryProvider, adUriProxyProvider, provideDownloadServiceProvider, providePlaybackSupportEvaluatorProvider, provideQOSCommunicationServiceProvider, provideAdIdProvider, androidVideoPlayerV2CacheProvider, provideMediaEventQueueProvider);
      this.provideAdPlanFactoryProvider = new AdEnabledVideoModule_Dagger_ProvideAdPlanFactoryFactory(builder.adEnabledVideoModule_Dagger, adManagerBasedAdPlanFactoryProvider);
      // Reporter factory for standard playback. It mirrors factoryProvider's inputs and is fed
      // into the playback session factory.
      this.factoryProvider2 = PlaybackMediaEventReporters_Factory_Factory.create(provideMediaEventQueueProvider, provideMediaEventDispatcherProvider, providePeriodicMediaEventSchedulerProvider, setOfMediaEventProducerProvider, provideAppBootstrapLoaderProvider, provideAppContextProvider, provideAloysiusDeviceReporterProvider);
      // Cached playback session factory that takes fourteen providers, including the ad plan
      // factory, which still resolves the first-match factory through the delegate.
      this.playbackSessionFactoryProvider = DoubleCheck.provider(new PlaybackSessionFactory_Factory(mediaSystemSharedContextProvider, provideContentSessionFactoryProvider, provideMediaProfilerProvider, provideBaseDrmSystemProvider, provideCacheManagerProvider, provideDownloadServiceProvider, smoothStreamingVideoPresentationEventReporterProvider, provideContentUrlFetcherProvider, providePlaybackSupportEvaluatorProvider, rendererSchemeControllerProvider, provideAdPlanFactoryProvider, adUriProxyProvider, factoryProvider2, provideQOSCommunicationServiceProvider));
      this.androidLockFactoryProvider = new AndroidLockFactory_Factory(provideAppContextProvider);
      this.providePowerManagementLockFactoryProvider = new MediaModule_Dagger_ProvidePowerManagementLockFactoryFactory(builder.mediaModule_Dagger, androidLockFactoryProvider);
      // Cached player factory using an unscoped power-lock factory binding over AndroidLockFactory
      // and the context.
      this.amazonVideoPlayerFactoryProvider = DoubleCheck.provider(new AmazonVideoPlayerFactory_Factory(mediaSystemSharedContextProvider, providePowerManagementLockFactoryProvider));
      this.provideAdEnabledVideoPlayerProvider = new AdEnabledVideoModule_Dagger_ProvideAdEnabledVideoPlayerFactory(builder.adEnabledVideoModule_Dagger);
      // Cached ad-enabled presentation factory. It depends on the playback session factory and the
      // ad plan factory, which is what closes the cycle with the first-match factory.
      this.adEnabledVideoPresentationFactoryProvider = DoubleCheck.provider(new AdEnabledVideoPresentationFactory_Factory(playbackSessionFactoryProvider, amazonVideoPlayerFactoryProvider, provideAdEnabledVideoPlayerProvider, provideAdPlanFactoryProvider, volumeManagerProvider, provideAdIdProvider, provideExecutorServiceProvider, adUriProxyProvider));
      this.provideAdEnabledVideoPresentationFactoryProvider = new MediaModule_Dagger_ProvideAdEnabledVideoPresentationFactoryFactory(builder.mediaModule_Dagger, adEnabledVideoPresentationFactoryProvider);
      // SetFactory.builder(3, 0): three individual presentation factory providers. Getting the set
      // resolves each one, and the ad-enabled factory is cached while the other two are not.
      this.setOfVideoPresentationFactoryProvider = SetFactory.<VideoPresentationFactory>builder(3, 0)
          .addProvider(provideImageVideoPresentationFactoryProvider)
          .addProvider(provideAndroidVideoPresentationFactoryProvider)
          .addProvider(provideAdEnabledVideoPresentationFactoryProvider)
          .build();
      // Creates the real cached first-match factory from the Sye factory and the presentation
      // factory set, replacing the field value that held the delegate.
      this.firstMatchVideoPresentationFactoryProvider = DoubleCheck.provider(new FirstMatchVideoPresentationFactory_Factory(syeVideoPresentationFactoryProvider, setOfVideoPresentationFactoryProvider));
      // Points the delegate at the real provider. Any get on the delegate before this call would
      // fail, but gets only happen after construction, by which time the forwarding is in place.
      firstMatchVideoPresentationFactoryDelegate.setDelegatedProvider(firstMatchVideoPresentationFactoryProvider);
      // Cached configurable support evaluator, built from the media module and the renderer
      // controller.
      this.provideConfigurablePlaybackSupportEvaluatorProvider = DoubleCheck.provider(new MediaModule_Dagger_ProvideConfigurablePlaybackSupportEvaluatorFactory(builder.mediaModule_Dagger, rendererSchemeControllerProvider));
      // These modules are copied onto the component so that instance methods can reach them. The
      // DASH, smooth stream, player heuristics and traceroute modules are stored without being
      // passed to any provider here.
      this.qoSModule_Dagger = builder.qoSModule_Dagger;
      this.aloysiusReporterModule_Dagger = builder.aloysiusReporterModule_Dagger;
      this.contentModule_Dagger = builder.contentModule_Dagger;
      this.dashModule_Dagger = builder.dashModule_Dagger;
      this.smoothStreamModule_Dagger = builder.smoothStreamModule_Dagger;
      this.playerHeuristicsModule_Dagger = builder.playerHeuristicsModule_Dagger;
      this.autobahnTracerouteModule_Dagger = builder.autobahnTracerouteModule_Dagger;
      // Start of the Sonar subgraph. Every Sonar binding is cached, so each controller and client
      // below is a single instance per component.
      this.provideSonarSDKConfigProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideSonarSDKConfigFactory.create(builder.sonarModule_Dagger));
      this.provideSonarEventBusProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideSonarEventBusFactory.create(builder.sonarModule_Dagger));
      this.provideHeadlessStreamingControllerProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideHeadlessStreamingControllerFactory.create(builder.sonarModule_Dagger));
      this.provideSonarLoadTestControllerProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideSonarLoadTestControllerFactory.create(builder.sonarModule_Dagger, provideHeadlessStreamingControllerProvider));
      this.provideServiceClientProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideServiceClientFactory.create(builder.sonarModule_Dagger));
      this.providePlaybackHttpRequestBuilderProvider = DoubleCheck.provider(SonarModule_Dagger_ProvidePlaybackHttpRequestBuilderFactory.create(builder.sonarModule_Dagger));
      this.provideHttpRequestBuilderProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideHttpRequestBuilderFactory.create(builder.sonarModule_Dagger));
      this.provideBootstrapResponseParserProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideBootstrapResponseParserFactory.create(builder.sonarModule_Dagger));
      this.provideNetworkConnectionManagerProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideNetworkConnectionManagerFactory.create(builder.sonarModule_Dagger));
      this.provideScheduledExecutorServiceProvider2 = DoubleCheck.provider(SonarModule_Dagger_ProvideScheduledExecutorServiceFactory.create(builder.sonarModule_Dagger));
      // The bootstrap synchronizer takes the service client, both request builders, the bootstrap
      // parser, the connection manager and Sonar's own scheduled executor.
      this.provideBootstrapSynchronizerProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideBootstrapSynchronizerFactory.create(builder.sonarModule_Dagger, provideServiceClientProvider, providePlaybackHttpRequestBuilderProvider, provideHttpRequestBuilderProvider, provideBootstrapResponseParserProvider, provideNetworkConnectionManagerProvider, provideScheduledExecutorServiceProvider2));
      // The bootstrap controller reuses the same client, builders and parser as the synchronizer,
      // and also takes the synchronizer itself.
      this.provideBootstrapControllerProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideBootstrapControllerFactory.create(builder.sonarModule_Dagger, provideServiceClientProvider, providePlaybackHttpRequestBuilderProvider, provideHttpRequestBuilderProvider, provideBootstrapResponseParserProvider, provideBootstrapSynchronizerProvider));
      this.provideConditionsProcessorProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideConditionsProcessorProviderFactory.create(builder.sonarModule_Dagger));
      this.provideHttpGetProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideHttpGetFactory.create(builder.sonarModule_Dagger));
      this.provideHttpMonitorProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideHttpMonitorFactory.create(builder.sonarModule_Dagger, provideHttpGetProvider));
      this.provideGatewayPingProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideGatewayPingFactory.create(builder.sonarModule_Dagger));
      this.providePingMonitorProvider = DoubleCheck.provider(SonarModule_Dagger_ProvidePingMonitorFactory.create(builder.sonarModule_Dagger, provideGatewayPingProvider));
      // The actions processor combines the HTTP monitor (over HttpGet) and the ping monitor (over
      // GatewayPing).
      this.provideActionsProcessorProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideActionsProcessorFactory.create(builder.sonarModule_Dagger, provideHttpMonitorProvider, providePingMonitorProvider));
      this.provideAnalyzeResponseParserProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideAnalyzeResponseParserFactory.create(builder.sonarModule_Dagger));
      this.provideSqlLiteSonarReportsDAOProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideSqlLiteSonarReportsDAOFactory.create(builder.sonarModule_Dagger));
      // The reporter shares the client and builders with the bootstrap path, adding the analyze
      // parser and the SQLite reports DAO.
      this.provideSonarReporterProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideSonarReporterFactory.create(builder.sonarModule_Dagger, provideServiceClientProvider, providePlaybackHttpRequestBuilderProvider, provideHttpRequestBuilderProvider, provideAnalyzeResponseParserProvider, provideSqlLiteSonarReportsDAOProvider));
      // The monitor controller joins config, event bus, conditions processor, actions processor
      // and reporter, so all of those are created before it.
      this.provideMonitorControllerProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideMonitorControllerFactory.create(builder.sonarModule_Dagger, provideSonarSDKConfigProvider, provideSonarEventBusProvider, provideConditionsProcessorProvider, provideActionsProcessorProvider, provideSonarReporterProvider));
      this.provideSonarFeedbackResponseParserProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideSonarFeedbackResponseParserFactory.create(builder.sonarModule_Dagger));
      this.provideSonarFeedbackReporterProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideSonarFeedbackReporterFactory.create(builder.sonarModule_Dagger, provideServiceClientProvider, providePlaybackHttpRequestBuilderProvider, provideHttpRequestBuilderProvider, provideSonarFeedbackResponseParserProvider));
      this.provideNotificationListenerControllerProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideNotificationListenerControllerFactory.create(builder.sonarModule_Dagger));
      this.provideTroubleshootingResolverProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideTroubleshootingResolverFactory.create(builder.sonarModule_Dagger));
      this.provideSonarEventGeneratorControllerProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideSonarEventGeneratorControllerFactory.create(builder.sonarModule_Dagger, provideSonarSDKConfigProvider, provideSonarEventBusProvider));
      // The SDK is the last Sonar binding because it takes eleven of the providers above, and it
      // shares the reports DAO directly with the reporter.
      this.provideSonarSDKProvider = DoubleCheck.provider(SonarModule_Dagger_ProvideSonarSDKFactory.create(builder.sonarModule_Dagger, provideSonarSDKConfigProvider, provideSonarEventBusProvider, provideSonarLoadTestControllerProvider, provideBootstrapControllerProvider, provideMonitorControllerProvider, provideSonarReporterProvider, provideSonarFeedbackReporterProvider, provideNotificationListenerControllerProvider, provideTroubleshootingResolverProvider, provideSonarEventGeneratorControllerProvider, provideSqlLiteSonarReportsDAOProvider));
      // The QoS event model component comes from a no-argument factory singleton and is cached.
      this.qosEventModelMediaComponentProvider = DoubleCheck.provider(QosEventModelMediaComponent_Factory.INSTANCE);
      this.provideEventModelMediaComponentProvider = new QoSModule_Dagger_ProvideEventModelMediaComponentFactory(builder.qoSModule_Dagger, qosEventModelMediaComponentProvider);
      // The license cleaner is cached over the base DRM system, the PlayReady licensing service
      // and the executor, then exposed as a MediaComponent by the DRM module.
      this.drmLicenseCleanerProvider = DoubleCheck.provider(new DrmLicenseCleaner_Factory(provideBaseDrmSystemProvider, providePlayReadyLicensingServiceProvider, provideExecutorServiceProvider));
      this.provideLicenseCleanerProvider = new DrmModule_Dagger_ProvideLicenseCleanerFactory(builder.drmModule_Dagger, drmLicenseCleanerProvider);
      // Exposes the same cached heuristics synchronizer used by the composite session factory as a
      // MediaComponent.
      this.getHeuristicsConfigurationSynchronizerAsMediaComponentProvider = new MediaModule_Dagger_GetHeuristicsConfigurationSynchronizerAsMediaComponentFactory(builder.mediaModule_Dagger, defaultHeuristicsConfigurationSynchronizerProvider);
      // The content module builds a MediaComponent from the cached file-backed store. It is
      // unscoped, so each set resolution calls the module again.
      this.providesMediaComponentProvider = new ContentModule_Dagger_ProvidesMediaComponentFactory(builder.contentModule_Dagger, provideFileBackedComponentContentStoreProvider);
      // SetFactory.builder(4, 0): the four media components. Getting the set resolves each
      // provider, and the three unscoped bindings rerun their module methods each time.
      this.setOfMediaComponentProvider = SetFactory.<MediaComponent>builder(4, 0)
          .addProvider(provideEventModelMediaComponentProvider)
          .addProvider(provideLicenseCleanerProvider)
          .addProvider(getHeuristicsConfigurationSynchronizerAsMediaComponentProvider)
          .addProvider(providesMediaComponentProvider)
          .build();
    }

    /**
     * Calls the media module directly with the cached shared context on every call, with no
     * caching of the result. For example, getPlaybackMediaEventReportersFactory calls this four
     * times per invocation.
     */
    public final Context getContext() {
      Context result = mediaModule_Dagger.provideAppContext(mediaSystemSharedContextProvider.get());
      // Enforces the non-null contract of the module method, throwing NullPointerException with
      // this message if it returns null.
      Objects.requireNonNull(result, "Cannot return null from a non-@Nullable @Provides method");
      return result;
    }

    public EventReporterFactory getEventReporterFactory() {
      // Builds a new QosEventReporterFactory and BatteryInfoProvider on each call, using the
      // shared context and a fresh getContext result, and passes them to the QoS module. This
      // yields the same shape as provideEventReporterFactoryProvider without going through the
      // stored providers.
      EventReporterFactory result = qoSModule_Dagger.provideEventReporterFactory(new QosEventReporterFactory(mediaSystemSharedContextProvider.get(), new BatteryInfoProvider(getContext())));
      Objects.requireNonNull(result, "Cannot return null from a non-@Nullable @Provides method");
      return result;
    }

    /**
     * Builds the playback reporter factory inline instead of calling factoryProvider2.get(). The
     * queue, dispatcher, audio producer, bootstrap loader and renderer controller come from cached
     * providers, while the other producers, the context and the device reporter are built fresh on
     * each call.
     */
    public PlaybackMediaEventReporters.Factory getPlaybackMediaEventReportersFactory() {
      MediaEventQueue mediaEventQueue = provideMediaEventQueueProvider.get();
      MediaEventDispatcher mediaEventDispatcher = provideMediaEventDispatcherProvider.get();
      // The scheduler is passed as a provider, not an instance, so the reporter factory decides
      // when and how often to obtain one.
      Provider<PeriodicMediaEventScheduler> periodicMediaEventSchedulerProvider = providePeriodicMediaEventSchedulerProvider;
      // Each module-built producer is null-checked right after creation. The cached audio producer
      // is not checked here, but ImmutableSet.of below rejects a null element.
      MediaEventProducer networkReporter = aloysiusReporterModule_Dagger.provideAloysiusNetworkReporterEventProducer(provideMediaEventQueueProvider.get());
      Objects.requireNonNull(networkReporter, "Cannot return null from a non-@Nullable @Provides method");
      MediaEventProducer audioReporter = provideAloysiusAudioReporterEventProducerProvider.get();
      MediaEventProducer deviceReporterEventProducer = aloysiusReporterModule_Dagger.provideAloysiusDeviceReporterEventProducer(provideMediaEventQueueProvider.get(), getContext(), rendererSchemeControllerProvider.get());
      Objects.requireNonNull(deviceReporterEventProducer, "Cannot return null from a non-@Nullable @Provides method");
      MediaEventProducer deviceFulfillmentReporter = aloysiusReporterModule_Dagger.provideAloysiusDeviceFulfillmentReporterEventProducer(provideMediaEventQueueProvider.get());
      Objects.requireNonNull(deviceFulfillmentReporter, "Cannot return null from a non-@Nullable @Provides method");
      MediaEventProducer displayReporter = aloysiusReporterModule_Dagger.provideAloysiusDisplayReporter(provideMediaEventQueueProvider.get(), getContext());
      Objects.requireNonNull(displayReporter, "Cannot return null from a non-@Nullable @Provides method");
      MediaEventProducer weblabReporter = aloysiusReporterModule_Dagger.provideAloysiusWeblabReporter(provideMediaEventQueueProvider.get());
      Objects.requireNonNull(weblabReporter, "Cannot return null from a non-@Nullable @Provides method");
      // Guava's ImmutableSet.of keeps one copy of any equal elements, so the set has six members
      // only if the six producers are distinct by equals.
      Set<MediaEventProducer> mediaEventProducers = ImmutableSet.<MediaEventProducer>of(networkReporter, audioReporter, deviceReporterEventProducer, deviceFulfillmentReporter, displayReporter, weblabReporter);
      AloysiusBootstrapLoader bootstrapLoader = provideAppBootstrapLoaderProvider.get();
      Context context = getContext();
      // A separate AloysiusDeviceReporter is built here from the same inputs as the device event
      // producer above, so the two are different objects.
      AloysiusDeviceReporter deviceReporter = aloysiusReporterModule_Dagger.provideAloysiusDeviceReporter(provideMediaEventQueueProvider.get(), getContext(), rendererSchemeControllerProvider.get());
      Objects.requireNonNull(deviceReporter, "Cannot return null from a non-@Nullable @Provides method");
      // Assembles the seven parts in the same order as PlaybackMediaEventReporters_Factory_Factory
      // receives them in the constructor.
      return new PlaybackMediaEventReporters.Factory(mediaEventQueue, mediaEventDispatcher, periodicMediaEventSchedulerProvider, mediaEventProducers, bootstrapLoader, context, deviceReporter);
    }

  /**
   * Holds the module instances the component constructor reads. It has no setters or build method,
   * so callers assign the public fields directly and then pass the Builder to the component
   * constructor.
   */
  public static final class Builder {
    /**
     * Read twice: once when passed into the media module factories in the constructor, and once
     * when stored on the component for getContext and the other accessors.
     */
    public MediaModule_Dagger mediaModule_Dagger;

    public AloysiusReporterModule_Dagger aloysiusReporterModule_Dagger;

    /**
     * Used only during construction, for the persistence, queue, dispatcher, executor and
     * bootstrap bindings. It is not kept on the component.
     */
    public MediaEventModule_Dagger mediaEventModule_Dagger;

    public AdaptiveStreamingModule_Dagger adaptiveStreamingModule_Dagger;

    public ContentModule_Dagger contentModule_Dagger;

    public DrmModule_Dagger drmModule_Dagger;

    public AdEnabledVideoModule_Dagger adEnabledVideoModule_Dagger;

    public ContentCachingModule_Dagger contentCachingModule_Dagger;

    /**
     * Feeds every Sonar factory. It is read only in the constructor and is not stored on the
     * component.
     */
    public SonarModule_Dagger sonarModule_Dagger;

    public SmoothStreamModule_Dagger smoothStreamModule_Dagger;

    /**
     * Passed to the QoS factories and also stored on the component for getEventReporterFactory.
     */
    public QoSModule_Dagger qoSModule_Dagger;

    public PlayerHeuristicsModule_Dagger playerHeuristicsModule_Dagger;

    public AutobahnTracerouteModule_Dagger autobahnTracerouteModule_Dagger;

    public DashModule_Dagger dashModule_Dagger;

    /**
     * Read only by the download executor factory and the download license manager bindings.
     */
    public DownloadModule_Dagger downloadModule_Dagger;

    /**
     * Leaves every module field null. The caller must fill in the modules before constructing the
     * component.
     */
    public Builder() {
    }
  }
}
