/*
 * Each converter is first asked through supports whether it takes an extension. convert then turns
 * an accepted extension into tasks and also receives the ad that holds it.
 */
package com.amazon.avod.ads.api.livetracking.timelinetask;

import com.amazon.avod.ads.api.livetracking.Ads;
import com.amazon.avod.ads.api.livetracking.Extension;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Turns a ad extension of a live ad into timeline tasks.
 */
public interface AdExtensionTimelineTasksConverter {
    boolean supports(@Nonnull Extension extension);

    List<AdTimelineTask> convert(@Nonnull Ads ads, @Nonnull Extension extension);
}
