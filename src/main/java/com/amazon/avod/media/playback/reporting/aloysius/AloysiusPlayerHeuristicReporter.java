/*
 * Turns a playback start into one PlayerHeuristic event on the shared media event queue. The event
 * carries the start event's heuristics settings id and the Miyagi platform.
 * reportAloysiusPlayerHeuristicEvent can also be called directly with another platform. initialize
 * and terminate do nothing, because the reporter keeps no state beyond the queue it was given.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.qos.reporter.HeuristicPlatform;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Queues a PlayerHeuristic event naming the heuristics settings a session plays with.
 */
public class AloysiusPlayerHeuristicReporter implements MediaEventReporter, AloysiusPlayerHeuristicReporterInterface {
    /**
     * Only ever added to; the queue is passed in and is not created here.
     */
    private final MediaEventQueue mMediaEventQueue;

    public AloysiusPlayerHeuristicReporter(@Nonnull final MediaEventQueue mediaEventQueue) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
    }

    /**
     * Nothing to set up; events go straight to the queue.
     */
    @Override
    public void initialize() {
    }

    @Override
    public void terminate() {
    }

    @Override
    public void handlePlaybackStartEvent(@Nonnull final PlaybackStartEvent playbackStartEvent) {
        // The platform is always Miyagi for start events; the settings id is passed on as it is
        // and may be null.
        reportAloysiusPlayerHeuristicEvent(playbackStartEvent.mHeuristicsSettingsId, HeuristicPlatform.Miyagi);
    }

    /**
     * @param settingsId the id of the heuristics settings in use, or null when there is none
     * @param platform where the settings came from
     */
    public void reportAloysiusPlayerHeuristicEvent(@Nullable final String settingsId, @Nonnull final HeuristicPlatform platform) {
        // A null platform throws before anything is queued, while a null settings id is queued as
        // is.
        mMediaEventQueue.add(new PlayerHeuristicMediaEvent(settingsId, Preconditions.checkNotNull(platform, "platform")));
    }

    /** The heuristics settings id and the platform they came from. */
    public static class PlayerHeuristicMediaEvent implements MediaEvent {
        /**
         * May be null when the session has no heuristics settings.
         */
        private final String mSettingsId;
        private final HeuristicPlatform mPlatform;

        public PlayerHeuristicMediaEvent(@Nullable final String settingsId, @Nonnull final HeuristicPlatform platform) {
            mSettingsId = settingsId;
            mPlatform = platform;
        }

        public String getSettingsId() {
            return mSettingsId;
        }

        public HeuristicPlatform getPlatform() {
            return mPlatform;
        }

        @Nonnull
        @Override
        public MediaEventType getMediaEventType() {
            // Every instance has the same type.
            return MediaEventType.PlayerHeuristic;
        }
    }
}
