package com.amazon.avod.media.ads.internal;

import com.amazon.atv.cuepoint.CuepointPlaylist;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playbackresource.PlaybackResources;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds the ad plan of a title from its ad manifest.
 */
public interface AdPlanFactory {
    /**
     * @param prefetchedResources playback resources already fetched, or null to fetch them
     * @param prefetchedCuepointPlaylist the cue point playlist (the VMAP) already fetched, or null
     */
    AdPlanResult newAdPlan(@Nonnull VideoSpecification videoSpecification,
            @Nonnull Map<String, String> sessionContext,
            String prefetchedEntitlementType,
            @Nonnull PlaybackEventReporter playbackEventReporter,
            @Nonnull String cid,
            @Nullable PlaybackResources prefetchedResources,
            @Nullable CuepointPlaylist prefetchedCuepointPlaylist,
            @Nonnull RendererSchemeType rendererSchemeType) throws MediaException;
}
