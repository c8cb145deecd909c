/*
 * Holds the provider methods for download objects. One builds a DownloadExecutorFactory from six
 * collaborators, and the other wraps the DRM system in a UserDownloadPlayreadyManager. The Factory
 * classes in this package call these methods, passing values taken from their providers.
 */
package com.amazon.avod.media.download;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.userdownload.UserDownloadPlayreadyManager;

/**
 * Provides download classes.
 */
public class DownloadModule_Dagger{
    /**
     * Passes its six arguments to the DownloadExecutorFactory constructor unchanged and in the
     * same order; each call builds a new instance.
     */
    public DownloadExecutorFactory provideDownloadExecutorFactory(
            final BaseDrmSystem drmSystem,
            final ContentStore contentStore,
            final ContentSessionFactory contentSessionFactory,
            final QoSEventManagerFactory qosEventManagerFactory,
            final ContentUrlFetcher contentUrlFetcher,
            final RendererSchemeController rendererSchemeController)
    {
        return new DownloadExecutorFactory(
                drmSystem,
                contentStore,
                contentSessionFactory,
                qosEventManagerFactory,
                contentUrlFetcher,
                rendererSchemeController);
    }

    public DownloadLicenseManager provideDownloadLicenseManager(
            final BaseDrmSystem drmSystem) {
        // Callers receive the DownloadLicenseManager type, while the concrete object is a new
        // UserDownloadPlayreadyManager built on the given DRM system.
        return new UserDownloadPlayreadyManager(drmSystem);
    }
}
