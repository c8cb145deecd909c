/*
 * Each converter says through supports which tracking events it handles. convert then turns one
 * such event, together with its ad, into tasks to schedule.
 */
package com.amazon.avod.ads.api.livetracking.timelinetask;

import com.amazon.avod.ads.api.livetracking.Ads;
import com.amazon.avod.ads.api.livetracking.TrackingEvents;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Turns a tracking event of a live ad into timeline tasks.
 */
public interface TrackingEventTimelineTasksConverter {
    boolean supports(@Nonnull TrackingEvents trackingEvents);

    List<AdTimelineTask> convert(@Nonnull Ads ads, @Nonnull TrackingEvents trackingEvents);
}
