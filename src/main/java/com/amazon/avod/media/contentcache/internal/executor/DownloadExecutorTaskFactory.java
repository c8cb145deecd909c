package com.amazon.avod.media.contentcache.internal.executor;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.contentcache.internal.LiveCache;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Factory for creating instances of DownloadExecutorTask.
 */
public class DownloadExecutorTaskFactory {
    /**
     * Creates an instance of the task factory.
     */
    public DownloadExecutorTaskFactory(@Nonnull final BaseDrmSystem drmSystem,
                                       @Nonnull final ContentSessionFactory sessionFactory,
                                       @Nonnull final ContentStore contentStore,
                                       @Nonnull final QoSEventManagerFactory qosEventManagerFactory,
                                       @Nonnull final ContentUrlFetcher urlFetcher,
                                       @Nonnull final RendererSchemeController rendererSchemeController,
                                       @Nonnull final LiveCache liveCache) {
        // Only the renderer scheme controller and the live cache are null-checked. The first five
        // dependencies are stored exactly as passed, so a null among them surfaces only where a
        // task uses it.
        mDrmSystem = drmSystem;
        mContentSessionFactory = sessionFactory;
        mContentStore = contentStore;
        mQoSEventManagerFactory = qosEventManagerFactory;
        mUrlFetcher = urlFetcher;
        // checkNotNull returns its argument, so the check and the assignment are one step. A null
        // throws NullPointerException carrying the parameter name.
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        mLiveCache = Preconditions.checkNotNull(liveCache, "liveCache");
    }

    /**
     * Gets the DRM system to use.
     */
    @Nonnull
    public final BaseDrmSystem mDrmSystem;

    /**
     * Gets the ContentSessionFactory to use when we need to create a session to actually download content.
     */
    @Nonnull
    public final ContentSessionFactory mContentSessionFactory;

    /**
     * Gets the global singleton ContentStore implementation describing ContentSession data.
     */
    @Nonnull
    public final ContentStore mContentStore;

    /**
     * Gets the QoSEventManagerFactory that provides Tasks a QoSEventManager that they can use to hook up
     * to ContentSession and report PMET metrics.
     */
    @Nonnull
    public final QoSEventManagerFactory mQoSEventManagerFactory;

    /**
     * Gets the object that handles fetching PlaybackUrls.
     */
    @Nonnull
    public final ContentUrlFetcher mUrlFetcher;

    /**
     * The RendererSchemeController to help get the RendererScheme to use during the download operation.
     */
    @Nonnull
    public final RendererSchemeController mRendererSchemeController;

    /**
     * A live cache from TitleId to a ContentSession for an active playback session.
     */
    @Nonnull
    public final LiveCache mLiveCache;
}
