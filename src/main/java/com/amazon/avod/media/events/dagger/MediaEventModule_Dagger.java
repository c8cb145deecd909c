/*
 * Supplies the media event reporting objects for dependency injection, one provide method per
 * type. The DB open helper supplier, event queue and event DAO are not built here. Each of those
 * methods waits on the initialization latch of the AloysiusReportingExtensions singleton and
 * returns the object the singleton holds, so callers block until it is initialized. The other
 * methods construct new objects, chaining sibling results: the report client feeds the dispatcher
 * services, which feed the dispatcher and then the bootstrap loader.
 */
package com.amazon.avod.media.events.dagger;

import android.content.Context;

import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.media.events.AloysiusBootstrapLoader;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.events.BatchDispatcherListener;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaReportDispatcherServices;
import com.amazon.avod.media.events.clientapi.BoltMediaReportClient;
import com.amazon.avod.media.events.clientapi.MediaReportClient;
import com.amazon.avod.media.events.dao.MediaEventDAO;
import com.amazon.avod.media.events.dao.MediaReportDAO;
import com.amazon.avod.media.events.dao.SQLiteMediaReportDAO;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class MediaEventModule_Dagger {

    /**
     * Returns the supplier held by the extensions singleton rather than building one from the
     * context.
     */
    public DBOpenHelperSupplier provideDBOpenHelperSupplier(Context context) {
        AloysiusReportingExtensions extensions = AloysiusReportingExtensions.SingletonHolder.INSTANCE;
        // Blocks until the reporting extensions have been initialized
        extensions.mInitializationLatch.waitOnInitializationUninterruptibly();
        // The latch is checked only after the wait returns, and the field is read only after both
        // steps.
        extensions.mInitializationLatch.checkInitialized();
        return extensions.mDBOpenHelperSupplier;
    }

    /**
     * Uses the same wait-then-check order and returns the queue held by the extensions singleton.
     */
    public MediaEventQueue provideMediaEventQueue(MediaEventDAO mediaEventDAO){
        AloysiusReportingExtensions extensions = AloysiusReportingExtensions.SingletonHolder.INSTANCE;
        extensions.mInitializationLatch.waitOnInitializationUninterruptibly();
        extensions.mInitializationLatch.checkInitialized();
        return extensions.mMediaEventQueue;
    }

    /**
     * Uses the same pattern and returns the event DAO held by the extensions singleton.
     */
    public MediaEventDAO provideMediaEventDAO(DBOpenHelperSupplier context) {
        AloysiusReportingExtensions extensions = AloysiusReportingExtensions.SingletonHolder.INSTANCE;
        extensions.mInitializationLatch.waitOnInitializationUninterruptibly();
        extensions.mInitializationLatch.checkInitialized();
        return extensions.mMediaEventDAO;
    }

    /**
     * Each call creates a new pool with two core threads, so whether callers share one pool
     * depends on how the injector scopes this binding.
     */
    public ScheduledExecutorService provideScheduledExecutorService() {
        return Executors.newScheduledThreadPool(2);
    }

    /**
     * Passes its six arguments to the dispatcher constructor in the same order.
     */
    public MediaEventDispatcher provideMediaEventDispatcher(MediaEventQueue mediaEventQueue, MediaReportDAO mediaReportDao,
            MediaReportDispatcherServices mediaReportDispatcherServices, ScheduledExecutorService scheduledExecutorService,
            QosEventReporterFactory reporterFactory, BatchDispatcherListener batchDispatcherListener) {
        return new MediaEventDispatcher(mediaEventQueue, mediaReportDao,
                mediaReportDispatcherServices, scheduledExecutorService,
                reporterFactory, batchDispatcherListener);
    }

    /**
     * Adds two static configs that are not injected: the shared AloysiusConfig and the loader's
     * own config instance.
     */
    public AloysiusBootstrapLoader provideAppBootstrapLoader(final MediaReportClient mediaReportClient,
            final MediaEventDispatcher mediaEventDispatcher,
            final MediaReportDispatcherServices mediaReportDispatcherServices,
            final ScheduledExecutorService executorService) {
        return new AloysiusBootstrapLoader(mediaReportClient, mediaEventDispatcher,
                mediaReportDispatcherServices, AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG,
                AloysiusBootstrapLoader.AloysiusBootstrapLoaderConfig.InstanceHolder.mAloysiusConfig,
                executorService);
    }

    public BatchDispatcherListener provideBatchDispatcherListener(final Set<MediaEventProducer> producers) {
        return new BatchDispatcherListener(producers);
    }

    /**
     * Builds a new SQLite-backed report DAO on each call, from the supplier, the shared
     * AloysiusConfig and the context.
     */
    public MediaReportDAO provideMediaReportDAO(DBOpenHelperSupplier dbOpenHelperSupplier, Context context) {
        return new SQLiteMediaReportDAO(dbOpenHelperSupplier, AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG, context);
    }

    /**
     * Nothing is injected: each call yields a fresh client built from a new request builder
     * factory, the cached JSON factory, the service client singleton and a new config.
     */
    public MediaReportClient provideMediaReportClient() {
        return new BoltMediaReportClient(new BoltMediaReportClient.PlaybackHttpRequestBuilderFactory(),
                JacksonJsonFactoryCache.JSON_FACTORY,
                ServiceClient.SingletonHolder.sInstance,
                new BoltMediaReportClient.MediaReportClientConfig());
    }

    /**
     * Combines the injected client with a new default config and the network connection manager
     * singleton.
     */
    public MediaReportDispatcherServices provideMediaReportDispatcherServices(MediaReportClient mediaReportClient) {
        MediaReportDispatcherServices.MediaReportDispatcherServicesConfig config = new MediaReportDispatcherServices.MediaReportDispatcherServicesConfig();
        DetailedNetworkInfo info = NetworkConnectionManager.DEFAULT_NETWORK_INFO;
        return new MediaReportDispatcherServices(mediaReportClient,
                config,
                NetworkConnectionManager.SingletonHolder.sInstance);
    }
}
