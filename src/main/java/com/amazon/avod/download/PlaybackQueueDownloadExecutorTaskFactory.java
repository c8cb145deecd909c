/*
 * Bundles the collaborators that the executor's providers hand to each task: the network manager
 * gates downloads, the content store goes to deletion tasks, and the remaining components go to
 * download tasks. It only holds references and does no work of its own. Each argument is checked
 * on construction, so a missing dependency fails here rather than when a task is first built.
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

import javax.inject.Provider;

/**
 * Simple factory for bundling together some of the components required
 * for tasks run by the PlaybackQueueDownloadExecutor.
 */
public class PlaybackQueueDownloadExecutorTaskFactory {
    public final NetworkConnectionManager mNetworkConnectionManager;
    public final BaseDrmSystem mDrmSystem;
    public final ContentSessionFactory mContentSessionFactory;
    public final ContentStore mContentStore;
    public final QoSEventManagerFactory mQoSEventManagerFactory;
    public final ContentUrlFetcher mUrlFetcher;
    public final RendererSchemeController mRendererSchemeController;
    /**
     * The list type is immutable, so every download task receives the same providers.
     */
    public final ImmutableList<Provider<? extends ContentFetcherPlugin>> mPluginProviders;

    /**
     * Each argument is checked with Preconditions.checkNotNull, which throws NullPointerException
     * carrying the given label; for contentSessionFactory the label is "sessionFactory".
     */
    public PlaybackQueueDownloadExecutorTaskFactory(
            final NetworkConnectionManager networkConnectionManager,
            final BaseDrmSystem drmSystem,
            final ContentSessionFactory contentSessionFactory,
            final ContentStore contentStore,
            final QoSEventManagerFactory qosEventManagerFactory,
            final ContentUrlFetcher urlFecther,
            final RendererSchemeController rendererSchemeController,
            final ImmutableList<Provider<? extends ContentFetcherPlugin>> pluginProviders) {
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mDrmSystem = Preconditions.checkNotNull(drmSystem, "drmSystem");
        mContentSessionFactory = Preconditions.checkNotNull(contentSessionFactory, "sessionFactory");
        mContentStore = Preconditions.checkNotNull(contentStore, "contentStore");
        mQoSEventManagerFactory = Preconditions.checkNotNull(qosEventManagerFactory, "qosEventManagerFactory");
        mUrlFetcher = Preconditions.checkNotNull(urlFecther, "urlFetcher");
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        mPluginProviders = Preconditions.checkNotNull(pluginProviders, "pluginProviders");
    }
}
