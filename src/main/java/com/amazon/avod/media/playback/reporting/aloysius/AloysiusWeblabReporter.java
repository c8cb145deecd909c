/*
 * Snapshots the current treatment name of every playback weblab into an immutable map and queues
 * it as one Weblab event. A flag, cleared by initialize and set after each report, combines with a
 * config switch to suppress repeats: with the switch on, only the first produce after initialize
 * reports. initialize and produce are synchronized, so two concurrent produce calls cannot both
 * report.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.PlaybackWeblabs;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.model.MediaEvent;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Reports the treatment of each playback weblab, once per session when so configured.
 */
public class AloysiusWeblabReporter implements MediaEventProducer {
    private final MediaEventQueue mMediaEventQueue;
    /**
     * The config holder is read once, but the switch's value is read on every produce call, so the
     * next produce sees any change in it.
     */
    private final AloysiusConfig mAloysiusConfig = AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG;
    private boolean mHasReported;

    public AloysiusWeblabReporter(@Nonnull final MediaEventQueue mediaEventQueue) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
    }

    @Override
    public synchronized void initialize() {
        mHasReported = false;
    }

    @Override
    public synchronized void produce() {
        // Example: with the switch on, produce, produce queues one event; with it off, two. After
        // initialize, the next produce always reports.
        if (mHasReported && mAloysiusConfig.mSendWeblabEventOncePerSession.getValue()) {
            return;
        }
        final ImmutableMap.Builder<String, String> treatments = ImmutableMap.builder();
        for (final Map.Entry<String, MobileWeblab> weblab : PlaybackWeblabs.PLAYBACK_WEBLABS_MAP.entrySet()) {
            // Keys come from a map's entry set and so are distinct, which ImmutableMap.Builder
            // requires at build time.
            treatments.put(weblab.getKey(), weblab.getValue().getCurrentTreatment().name());
        }
        mMediaEventQueue.add(new WeblabMediaEvent(treatments.build()));
        // Set only after the event is queued, so if building or queueing throws, the next produce
        // tries again.
        mHasReported = true;
    }

    @Override
    public void terminate() {
    }

    /** The treatments of the playback weblabs, keyed by weblab name. */
    public static class WeblabMediaEvent implements MediaEvent {
        private final Map<String, String> mWeblabs;

        public WeblabMediaEvent(@Nonnull final Map<String, String> weblabs) {
            mWeblabs = Preconditions.checkNotNull(weblabs, "weblabs");
        }

        public Map<String, String> getWeblabs() {
            return mWeblabs;
        }

        @Nonnull
        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Weblab;
        }
    }
}
