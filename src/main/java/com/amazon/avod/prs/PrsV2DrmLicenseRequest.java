/*
 * Exposes what a licence call needs: parameters, response listener, session context and title id.
 */
package com.amazon.avod.prs;

import java.util.Map;

/**
 * A licence request (PlayReady or Widevine) to the playback-resources service.
 */
public interface PrsV2DrmLicenseRequest {
    ResourceParams getParams();

    PlaybackResourcesResponseListener getResponseListener();

    Map<String, String> getSessionContext();

    String getTitleId();
}
