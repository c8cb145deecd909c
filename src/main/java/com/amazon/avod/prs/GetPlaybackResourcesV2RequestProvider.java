/*
 * Turns a v2 resource request into an HTTP request typed to the resources wrapper.
 */
package com.amazon.avod.prs;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.playbackresourcev2.PlaybackResourcesV2Wrapper;
import com.amazon.bolthttp.Request;

/**
 * Builds the HTTP request of the v2 playback-resources call.
 */
public interface GetPlaybackResourcesV2RequestProvider {
    /**
     * Implementations may throw ContentException instead of returning a request.
     */
    Request<PlaybackResourcesV2Wrapper> buildRequest(PRSV2ResourceRequest prsv2ResourceRequest) throws ContentException;
}
