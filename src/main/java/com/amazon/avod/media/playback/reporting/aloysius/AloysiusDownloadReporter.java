/*
 * Turns download reports from the base reporter into download media events on a queue. Each call
 * to reportDownloadEvent builds one DownloadMediaEvent with the given action, acquired value and
 * consumption id, adds one fixed set of five asset types shared by every event, and queues the
 * event right away. The reporter has no setup or teardown work, so initialize and terminate do
 * nothing.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.metrics.aloysius.AloysiusDownloadEventReporter;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

/**
 * Class to report download events.
 */
public class AloysiusDownloadReporter extends AloysiusDownloadEventReporter implements MediaEventReporter {

    /**
     * Filled once by the static block below and passed to each event as the same Set instance.
     */
    private static final Set<AloysiusAcquisitionReporter.AcquisitionMediaEvent.Asset.Type> ANDROID_DOWNLOAD_ASSETS = Sets.newHashSetWithExpectedSize(5);

    static {
        Collections.addAll(ANDROID_DOWNLOAD_ASSETS,
                AloysiusAcquisitionReporter.AcquisitionMediaEvent.Asset.Type.Audio,
                AloysiusAcquisitionReporter.AcquisitionMediaEvent.Asset.Type.DRMLicense,
                AloysiusAcquisitionReporter.AcquisitionMediaEvent.Asset.Type.Manifest,
                AloysiusAcquisitionReporter.AcquisitionMediaEvent.Asset.Type.TimedText,
                AloysiusAcquisitionReporter.AcquisitionMediaEvent.Asset.Type.Video);
    }

    private final MediaEventQueue mMediaEventQueue;

    /**
     * Constructs a new {@link AloysiusDownloadReporter} and keeps a references to the given event queue.
     *
     * @param mediaEventQueue the queue to report events to.
     */
    public AloysiusDownloadReporter(final MediaEventQueue mediaEventQueue) {
        Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mMediaEventQueue = mediaEventQueue;
    }

    /**
     * Nothing to set up; events are only produced through reportDownloadEvent.
     */
    @Override
    public void initialize() {
        //No-Op
    }

    @Override
    public void reportDownloadEvent(final Action action, final int acquired, final String consumptionId) {
        // Runs on the caller's thread; a null action or consumption id throws NullPointerException
        // before anything is queued.
        final DownloadMediaEvent event = new DownloadMediaEvent(action, acquired, consumptionId, ANDROID_DOWNLOAD_ASSETS);
        mMediaEventQueue.add(event);
    }

    @Override
    public void terminate() {
        //No-Op
    }

    /**
     * Download event.
     */
    public static class DownloadMediaEvent implements MediaEvent {
        private final AloysiusDownloadEventReporter.Action mAction;
        private final int mAcquired;
        private final String mConsumptionId;
        private final Set<AloysiusAcquisitionReporter.AcquisitionMediaEvent.Asset.Type> mAssets;

        /**
         * @param action The {@link Action}
         */
        public DownloadMediaEvent(final Action action,
                final int acquired, final String consumptionId, final Set<AloysiusAcquisitionReporter.AcquisitionMediaEvent.Asset.Type> assets) {
            // acquired is stored without any range check; only action, consumption id and assets
            // must be non-null.
            Preconditions.checkNotNull(action, "action");
            mAction = action;
            mAcquired = acquired;
            Preconditions.checkNotNull(consumptionId, "consumptionId");
            mConsumptionId = consumptionId;
            Preconditions.checkNotNull(assets, "assets");
            mAssets = assets;
        }
    
        public int getAcquired() {
            return mAcquired;
        }
    
        public Action getAction() {
            return mAction;
        }
    
        public Set<AloysiusAcquisitionReporter.AcquisitionMediaEvent.Asset.Type> getAssets() {
            return mAssets;
        }
    
        public String getConsumptionId() {
            return mConsumptionId;
        }
    
        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Download;
        }
    }
}
