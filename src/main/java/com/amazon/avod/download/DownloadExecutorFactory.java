/*
 * Holds six collaborators of the download executor and task pipeline as public final fields,
 * assigned exactly as passed. It has no behaviour of its own; consumers read the fields directly.
 */
package com.amazon.avod.download;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;

import javax.annotation.Nonnull;

/**
 * Holds the dependencies used in the Download Executor/Task pipeline.
 */
public class DownloadExecutorFactory {

    /**
     * This field is named mBaseDrmSystem, while the task factory's equivalent field is mDrmSystem.
     */
    public final BaseDrmSystem mBaseDrmSystem;
    public final ContentStore mContentStore;
    public final ContentSessionFactory mContentSessionFactory;
    public final QoSEventManagerFactory mQoSEventManagerFactory;
    public final ContentUrlFetcher mContentUrlFetcher;
    public final RendererSchemeController mRendererSchemeController;

    /**
     * Unlike the task factory, no argument is null-checked here. A null passed in is stored and
     * only surfaces when some consumer dereferences that field.
     */
    public DownloadExecutorFactory(
            @Nonnull final BaseDrmSystem baseDrmSystem,
            @Nonnull final ContentStore contentStore,
            @Nonnull final ContentSessionFactory contentSessionFactory,
            @Nonnull final QoSEventManagerFactory qoSEventManagerFactory,
            @Nonnull final ContentUrlFetcher contentUrlFetcher,
            @Nonnull final RendererSchemeController rendererSchemeController
    ) {
        mBaseDrmSystem = baseDrmSystem;
        mContentStore = contentStore;
        mContentSessionFactory = contentSessionFactory;
        mQoSEventManagerFactory = qoSEventManagerFactory;
        mContentUrlFetcher = contentUrlFetcher;
        mRendererSchemeController = rendererSchemeController;
    }
}
