/*
 * Builds PrioritizingVideoCacheManager instances for Dagger from eleven injected providers. The
 * constructor only stores each provider, and nothing is resolved until get() runs. Each get() call
 * then asks every provider for a value, in the order the manager's constructor takes its
 * arguments. It passes the results straight to a new manager, so this class neither keeps nor
 * shares an instance.
 */
package com.amazon.avod.media.contentcache.internal;

import android.content.Context;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PrioritizingVideoCacheManager_Factory implements Factory {
    /**
     * Holds one provider per manager constructor argument. The fields are final, so the wiring
     * cannot change after construction, and they are only read in get().
     */
    public final Provider<BaseDrmSystem> drmSystemProvider;
    public final Provider<Context> appContextProvider;
    public final Provider<ContentSessionFactory> contentManagerProvider;
    public final Provider<FileSystem> fileSystemProvider;
    public final Provider<ContentStore> contentStoreProvider;
    public final Provider<QoSEventManagerFactory> qosEventManagerFactoryProvider;
    public final Provider<ContentUrlFetcher> urlFetcherProvider;
    public final Provider<QosEventReporterFactory> qosEventReporterFactoryProvider;
    public final Provider<PlaybackNativeLibrariesLoader> playbackNativeLibrariesLoaderProvider;
    public final Provider<RendererSchemeController> rendererSchemeControllerProvider;
    public final Provider<ClientCacheConfig> clientCacheConfigProvider;

    /**
     * Stores the providers as given, without null checks, so a null provider only surfaces when
     * get() dereferences it.
     */
    public PrioritizingVideoCacheManager_Factory(Provider<BaseDrmSystem> drmSystemProvider, Provider<Context> appContextProvider, Provider<ContentSessionFactory> contentManagerProvider, Provider<FileSystem> fileSystemProvider, Provider<ContentStore> contentStoreProvider, Provider<QoSEventManagerFactory> qosEventManagerFactoryProvider, Provider<ContentUrlFetcher> urlFetcherProvider, Provider<QosEventReporterFactory> qosEventReporterFactoryProvider, Provider<PlaybackNativeLibrariesLoader> playbackNativeLibrariesLoaderProvider, Provider<RendererSchemeController> rendererSchemeControllerProvider, Provider<ClientCacheConfig> clientCacheConfigProvider)
    {
        this.drmSystemProvider = drmSystemProvider;
        this.appContextProvider = appContextProvider;
        this.contentManagerProvider = contentManagerProvider;
        this.fileSystemProvider = fileSystemProvider;
        this.contentStoreProvider = contentStoreProvider;
        this.qosEventManagerFactoryProvider = qosEventManagerFactoryProvider;
        this.urlFetcherProvider = urlFetcherProvider;
        this.qosEventReporterFactoryProvider = qosEventReporterFactoryProvider;
        this.playbackNativeLibrariesLoaderProvider = playbackNativeLibrariesLoaderProvider;
        this.rendererSchemeControllerProvider = rendererSchemeControllerProvider;
        this.clientCacheConfigProvider = clientCacheConfigProvider;
    }

    @Override
    public Object get() {
        // Java evaluates the arguments left to right, so the providers are queried from
        // drmSystemProvider first through clientCacheConfigProvider last. An exception from any
        // one of them stops the rest, and no manager is created. A new manager is returned on
        // every call.
        return new PrioritizingVideoCacheManager(drmSystemProvider.get(), appContextProvider.get(), contentManagerProvider.get(), fileSystemProvider.get(), contentStoreProvider.get(), qosEventManagerFactoryProvider.get(), urlFetcherProvider.get(), qosEventReporterFactoryProvider.get(), playbackNativeLibrariesLoaderProvider.get(), rendererSchemeControllerProvider.get(), clientCacheConfigProvider.get());
    }
}
