/*
 * Builds the PlayReady license request as an authenticated, critical-priority POST to the license
 * path. The title ID goes in the URL parameters and the request params are serialized into a JSON
 * body. The response is parsed by a DRM license parser bound to the same title ID.
 */
package com.amazon.avod.prs;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.http.PlaybackHttpRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.playbackresourcev2.DrmLicenseResponseParser;
import com.amazon.avod.playbackresourcev2.PlaybackResourcesV2Wrapper;
import com.amazon.bolthttp.Request;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.ImmutableMap;

import okhttp3.MediaType;

public class GetPlayReadyLicensePlayerRequest extends GetDrmLicenseResourcesRequestProvider {
    @Override
    public Request<PlaybackResourcesV2Wrapper> buildRequest(PrsV2DrmLicenseRequest prsv2DrmLicenseRequest) {
        checkNotNull(prsv2DrmLicenseRequest, "prsv2DrmLicenseRequest");

        // ImmutableMap.Builder rejects null values, so a null title ID fails here with a
        // NullPointerException.
        final ImmutableMap.Builder<String, String> paramsMap = new ImmutableMap.Builder<String, String>()
                .put("titleId",
                prsv2DrmLicenseRequest.getTitleId());

        try {
            final PlaybackHttpRequestBuilder requestBuilder = PlaybackHttpRequestBuilder.newBuilder();
            requestBuilder.setUrlPath("playback/drm/GetPlayReadyLicense");
            requestBuilder.setRequestPriority(RequestPriority.CRITICAL);
            requestBuilder.mHttpRequestBuilder.setResponseParser(new DrmLicenseResponseParser(prsv2DrmLicenseRequest.getTitleId()));
            requestBuilder.setUrlParamMap(paramsMap.build());
            requestBuilder.mHttpRequestBuilder.setHttpMethod(Request.HttpMethod.POST);
            // Serializing the params can throw JsonProcessingException, which is caught below
            // along with build failures.
            requestBuilder.mHttpRequestBuilder.mRequestBody =
                    Request.Body.create(MediaType.parse("application/json"),
                            ResourceParamsUtils.formatParamsToJsonString(prsv2DrmLicenseRequest.getParams()));
            // Authentication is taken from the session context carried by the license request.
            requestBuilder.setAuthentication(prsv2DrmLicenseRequest.getSessionContext());

            return requestBuilder.build();
        } catch (RequestBuildException | JsonProcessingException ex) {
            throw new IllegalStateException("Unable to generate a PlayReady license request", ex);
        }
    }
}
