package com.amazon.avod.prs;

import com.amazon.avod.http.PlaybackHttpRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.playbackresourcev2.DrmLicenseResponseParser;
import com.amazon.avod.playbackresourcev2.PlaybackResourcesV2Wrapper;
import com.amazon.bolthttp.Request;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import okhttp3.MediaType;

/**
 * This class provides a player-specific implementation of {@link GetDrmLicenseResourcesRequestProvider} for fetching
 * Widevine licenses.
 */
public class GetWidevineLicensePlayerRequest extends GetDrmLicenseResourcesRequestProvider {
    /**
     * Method to build the request with the given params.
     *
     * @param prsv2DrmLicenseRequest a {@link PrsV2DrmLicenseRequest} object containing request parameters which allow for
     *                              the creating of a PRS v2 Widevine license request
     * @return HTTP request {@link Request} object to get Widevine license from Playback Resources V2 Service.
     */
    @Override
    public Request<PlaybackResourcesV2Wrapper> buildRequest(final PrsV2DrmLicenseRequest prsv2DrmLicenseRequest) {
        Preconditions.checkNotNull(prsv2DrmLicenseRequest, "prsv2DrmLicenseRequest");

        // Creating QueryParams for making request.
        final ImmutableMap.Builder<String, String> urlQueryParamsBuilder = new ImmutableMap.Builder<>();
        // A null title id fails here, because ImmutableMap rejects null values.
        urlQueryParamsBuilder.put("titleId", prsv2DrmLicenseRequest.getTitleId());

        try {
            final PlaybackHttpRequestBuilder requestBuilder = PlaybackHttpRequestBuilder.newBuilder()
                    .setUrlPath("playback/drm/GetWidevineLicense")
                    .setRequestPriority(RequestPriority.CRITICAL);
            // The parser is given the same title id that is sent as the query parameter.
            requestBuilder.mHttpRequestBuilder.setResponseParser(new DrmLicenseResponseParser(prsv2DrmLicenseRequest.getTitleId()));
            requestBuilder.setUrlParamMap(urlQueryParamsBuilder.build());
            requestBuilder.mHttpRequestBuilder.setHttpMethod(Request.HttpMethod.POST);

            final MediaType jsonMediaType = MediaType.parse("application/json");
            // The license params are sent as a JSON POST body. A serialization failure ends in the
            // IllegalStateException below.
            requestBuilder.mHttpRequestBuilder.mRequestBody = Request.Body.create(jsonMediaType,
                                            ResourceParamsUtils.formatParamsToJsonString(
                                                prsv2DrmLicenseRequest.getParams()));
            // The session context is passed through unchecked, because WidevineLicenseRequest does
            // not validate it.
            requestBuilder.setAuthentication(prsv2DrmLicenseRequest.getSessionContext());

            return requestBuilder.build();
        } catch (final RequestBuildException | JsonProcessingException e) {
            throw new IllegalStateException("Unable to generate a Widevine license request", e);
        }
    }
}
