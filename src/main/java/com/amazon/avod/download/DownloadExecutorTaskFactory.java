/*
 * Holds everything DownloadExecutor's task providers need to build tasks, and exposes it as public
 * final fields that they read directly. The download provider checks the network manager and
 * passes most other fields into each DownloadTask. The deletion provider uses only the content
 * store. Every dependency is null-checked at construction, so a fully built instance never holds
 * null.
 */
package com.amazon.avod.download;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.inject.Provider;

/**
 * Holds the dependencies used to create {@link DownloadExecutorTask}s.
 *
 * @param <E> The {@link Downloadable} type for which tasks are created.
 */
public class DownloadExecutorTaskFactory<E extends Downloadable> {
    /**
     * The download provider consults this before creating each task and returns no task while
     * there is no data connection.
     */
    public final NetworkConnectionManager mNetworkConnectionManager;
    public final BaseDrmSystem mDrmSystem;
    public final ContentSessionFactory mContentSessionFactory;
    /**
     * Only deletion tasks are built with this store; download tasks receive the session factory
     * and other fields instead.
     */
    public final ContentStore mContentStore;
    public final QoSEventManagerFactory mQoSEventManagerFactory;
    public final ContentUrlFetcher mUrlFetcher;
    public final RendererSchemeController mRendererSchemeController;
    /**
     * The same immutable list is handed to every download task, so tasks share these plugin
     * providers.
     */
    public final ImmutableList<Provider<? extends ContentFetcherPlugin>> mPluginProviders;

    /**
     * A null argument fails immediately with a NullPointerException carrying its label. Two labels
     * differ from the parameter names: "sessionFactory" and "qosEventManagerFactory".
     */
    public DownloadExecutorTaskFactory(
            @Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnull final BaseDrmSystem drmSystem,
            @Nonnull final ContentSessionFactory contentSessionFactory,
            @Nonnull final ContentStore contentStore,
            @Nonnull QoSEventManagerFactory qoSEventManagerFactory,
            @Nonnull final ContentUrlFetcher urlFetcher,
            @Nonnull final RendererSchemeController rendererSchemeController,
            @Nonnull final ImmutableList<Provider<? extends ContentFetcherPlugin>> pluginProviders) {
        this.mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        this.mDrmSystem = Preconditions.checkNotNull(drmSystem, "drmSystem");
        this.mContentSessionFactory = Preconditions.checkNotNull(contentSessionFactory, "sessionFactory");
        this.mContentStore = Preconditions.checkNotNull(contentStore, "contentStore");
        this.mQoSEventManagerFactory = Preconditions.checkNotNull(qoSEventManagerFactory, "qosEventManagerFactory");
        this.mUrlFetcher = Preconditions.checkNotNull(urlFetcher, "urlFetcher");
        this.mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        this.mPluginProviders = Preconditions.checkNotNull(pluginProviders, "pluginProviders");
    }
}
