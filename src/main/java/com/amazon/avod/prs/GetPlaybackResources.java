/*
 * Contract for fetching one title's playback resources as a wrapper, given the material type,
 * consumption type, resource usage, wanted resources, additional params and session context.
 * Failures are reported as BoltException, and the listener parameter receives the HTTP outcome.
 */
package com.amazon.avod.prs;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.bolthttp.BoltException;

import java.util.Map;
import java.util.Set;

public interface GetPlaybackResources {
    PlaybackResourcesWrapper get(
            String titleId,
            VideoMaterialType videoMaterialType,
            ConsumptionType consumptionType,
            ResourceUsage resourceUsage,
            Set<Resource> desiredResourceSet,
            AdditionalParams additionalParams,
            Map<String, String> sessionContext,
            PlaybackResourcesResponseListener responseListener) throws BoltException;
}
