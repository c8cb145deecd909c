/*
 * Passes dispatcher calls on to every producer in the set given at construction. initialize calls
 * each producer's initialize, and onNewBatchCreated calls each producer's produce. The set
 * reference is kept as passed, so changes the caller makes later are seen.
 */
package com.amazon.avod.media.events;

import com.google.common.base.Preconditions;

import java.util.Set;

/**
 * Notifies media event producers of new batches.
 */
public class BatchDispatcherListener implements BatchDispatcher {

    public final Set<MediaEventProducer> mMediaEventProducers;

    public BatchDispatcherListener(final Set<MediaEventProducer> mediaEventProducers) {
        // Only a null set is rejected; null elements are not checked here.
        Preconditions.checkNotNull(mediaEventProducers, "mediaEventProducers");
        mMediaEventProducers = mediaEventProducers;
    }

    @Override
    public void initialize() {
        for (MediaEventProducer mediaEventProducer : mMediaEventProducers) {
            mediaEventProducer.initialize();
        }
    }

    @Override
    public void onNewBatchCreated() {
        for (MediaEventProducer mediaEventProducer : mMediaEventProducers) {
            mediaEventProducer.produce();
        }
    }
}
