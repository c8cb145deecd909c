/*
 * Adds nothing to DownloadExecutorFactory; it is a distinct type for the playback download path
 * that passes its six dependencies straight through.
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
 * Holds the dependencies of the download pipeline of the player SDK's downloads; the same as
 * those of the user downloads' pipeline.
 */
public class PlaybackDownloadExecutorFactory extends DownloadExecutorFactory {
    public PlaybackDownloadExecutorFactory(
            @Nonnull final BaseDrmSystem baseDrmSystem,
            @Nonnull final ContentStore contentStore,
            @Nonnull final ContentSessionFactory contentSessionFactory,
            @Nonnull final QoSEventManagerFactory qoSEventManagerFactory,
            @Nonnull final ContentUrlFetcher contentUrlFetcher,
            @Nonnull final RendererSchemeController rendererSchemeController) {
        // All six dependencies are forwarded unchanged and in the order received. This class keeps
        // no fields of its own, so any new dependency must be added to the superclass.
        super(baseDrmSystem, contentStore, contentSessionFactory, qoSEventManagerFactory, contentUrlFetcher,
                rendererSchemeController);
    }
}
