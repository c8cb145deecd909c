/*
 * Dagger module that hands out the advertising ID collector given at construction and a new
 * ClientCacheConfig per call. It also binds ContentSessionFactory to
 * CompositeContentSessionFactory and VideoPresentationEventReporter to
 * SimpleVideoPresentationEventReporter by returning the injected argument unchanged.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.content.CompositeContentSessionFactory;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.media.contentcache.internal.ClientCacheConfig;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.mobileads.AdvertisingIdCollector;
import com.amazon.avod.qos.SimpleVideoPresentationEventReporter;
import com.google.common.base.Preconditions;

public class AdaptiveStreamingModule_Dagger {

    public final AdvertisingIdCollector mAdvertisingIdCollector;

    public AdaptiveStreamingModule_Dagger(final AdvertisingIdCollector advertisingIdCollector) {
        // The null check here means provideAdIdProvider never returns null.
        this.mAdvertisingIdCollector = Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollector");
    }

    public AdvertisingIdCollector provideAdIdProvider() {
        return mAdvertisingIdCollector;
    }

    public ClientCacheConfig providePlaybackClientsConfig() {
        // No instance is cached, so each call yields a distinct config.
        return new ClientCacheConfig();
    }

    public ContentSessionFactory provideContentSessionFactory(final CompositeContentSessionFactory compositeContentSessionFactory) {
        return compositeContentSessionFactory;
    }

    public VideoPresentationEventReporter provideVideoPresentationEventReporter(final SimpleVideoPresentationEventReporter reporter) {
        return reporter;
    }
}
