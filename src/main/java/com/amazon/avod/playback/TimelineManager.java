/*
 * Contract between playback and the ad timeline: it maps positions and gives the duration once an
 * ad plan has been delivered.
 */
package com.amazon.avod.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;

import javax.annotation.Nonnull;

/**
 * Maps positions of a stream with inserted ads to positions in the title, once the ad plan is
 * known.
 */
public interface TimelineManager {

    /**
     * Takes a raw player position in nanoseconds and returns the matching title position.
     */
    TimeSpan getNormalisedRelativePosition(long playbackPositionNanos);

    TimeSpan getPlaybackDuration();

    void notifyAdPlanRetrievalComplete(@Nonnull AdPlan adPlan);

    /**
     * Same notice as above, also passing the ad playback state machine context.
     */
    void notifyAdPlanRetrievalComplete(@Nonnull AdPlan adPlan,
            @Nonnull AdPlaybackStateMachineContext playbackStateMachineContext);
}
