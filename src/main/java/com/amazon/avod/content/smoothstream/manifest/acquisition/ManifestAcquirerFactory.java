/*
 * Hands out ManifestAcquirer instances from one shared factory, passing every argument straight to
 * the constructor.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.manifest.ManifestParser;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.profiling.MediaProfiler;

/**
 * Creates {@link ManifestAcquirerInterface} instances.
 */
public class ManifestAcquirerFactory {

    /**
     * The only instance, since the constructor below is private.
     */
    public static final ManifestAcquirerFactory INSTANCE = new ManifestAcquirerFactory();

    private ManifestAcquirerFactory() { }

    public ManifestAcquirerInterface getManifestAcquirer(
            final DownloadService downloadService,
            final ContentManagementEventBus contentEventBus,
            final MediaProfiler mediaProfiler,
            final SmoothStreamingContentStore contentStore,
            final ManifestParser parser,
            final ManifestCapturerInterface manifestCapturer,
            final boolean isLiveStream) {

        // A new acquirer is built on every call, with nothing cached, so each one gets its own
        // retrying acquirer, validator and config snapshot.
        return new ManifestAcquirer(downloadService,
                contentEventBus,
                mediaProfiler,
                contentStore,
                parser,
                manifestCapturer,
                isLiveStream);
    }
    
}
