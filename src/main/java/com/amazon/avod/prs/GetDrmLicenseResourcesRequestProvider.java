/*
 * An abstract hook that turns a licence request into an HTTP request whose response parses to the
 * v2 playback-resources wrapper.
 */
package com.amazon.avod.prs;

import com.amazon.avod.playbackresourcev2.PlaybackResourcesV2Wrapper;
import com.amazon.bolthttp.Request;

/**
 * Builds the HTTP request of a licence call to the playback-resources service.
 */
public abstract class GetDrmLicenseResourcesRequestProvider {
    public abstract Request<PlaybackResourcesV2Wrapper> buildRequest(PrsV2DrmLicenseRequest prsv2DrmLicenseRequest);
}
