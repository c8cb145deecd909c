/*
 * Contract for building a GetPlaybackResources request that yields a PlaybackResourcesWrapper,
 * plus a comma joiner shared by implementations.
 */
package com.amazon.avod.prs;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.bolthttp.Request;
import com.google.common.base.Joiner;

import java.util.Map;
import java.util.Set;

public interface GetPlaybackResourcesRequestProvider {

    /**
     * Turns a collection into one comma-separated string; null elements are skipped instead of
     * failing or being written out.
     */
    static final Joiner JOINER = Joiner.on(',').skipNulls();

    Request<PlaybackResourcesWrapper> buildRequest(String titleId,
                                                    VideoMaterialType videoMaterialType,
                                                    ConsumptionType consumptionType,
                                                    ResourceUsage resourceUsage,
                                                    Set<Resource> desiredResources,
                                                    AdditionalParams additionalParams,
                                                    Map<String, String> sessionContext);
}
