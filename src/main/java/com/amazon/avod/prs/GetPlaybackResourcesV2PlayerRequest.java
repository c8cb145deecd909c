package com.amazon.avod.prs;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.http.PlaybackHttpRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.playbackresourcev2.LivePlaybackResourceResponseParser;
import com.amazon.avod.playbackresourcev2.PlaybackResourcesV2Wrapper;
import com.amazon.bolthttp.Request;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import okhttp3.MediaType;

/**
 * This class allows for providing this request within Player. It implements the interface required
 * for PRS request provider for PRS V2 API V2.
 */
public class GetPlaybackResourcesV2PlayerRequest implements  GetPlaybackResourcesV2RequestProvider {

    /**
     * Method to build the request with the given params.
     *
     * @param prsv2ResourceRequest a {@link PRSV2ResourceRequest} object with request parameters for creating resourceQueryParams.
     * @return HTTP request {@link Request} object to get resources from Playback Resources V2 Service.
     */
    @Override
    public Request<PlaybackResourcesV2Wrapper> buildRequest(final PRSV2ResourceRequest prsv2ResourceRequest) throws ContentException {
        Preconditions.checkNotNull(prsv2ResourceRequest, "prsv2ResourceRequest");

        //Creating QueryParms for making request.
        final ImmutableMap.Builder<String, String> urlQueryParamsBuilder = new ImmutableMap.Builder<String, String>();
        urlQueryParamsBuilder.put("titleId", prsv2ResourceRequest.mTitleId);
        urlQueryParamsBuilder.put("videoMaterialType", prsv2ResourceRequest.mVideoMaterialType.strValue);
        // This uses toString() rather than strValue. The ConsumptionType here is the playback
        // support type, not the one the v1 request uses.
        urlQueryParamsBuilder.put("consumptionType", prsv2ResourceRequest.mConsumptionType.toString());

        try  {
            // Priority is always CRITICAL. The validation flag picks both the endpoint and the
            // parser mode: true for GetLivePlaybackResources, false for the caching variant.
            final PlaybackHttpRequestBuilder requestBuilder = PlaybackHttpRequestBuilder.newBuilder()
                    .setUrlPath(prsv2ResourceRequest.mForValidation ? "/playback/prs/GetLivePlaybackResources" : "/playback/prs/GetLivePlaybackResourcesForCaching")
                    .setUrlParamMap(urlQueryParamsBuilder.build())
                    .setRequestPriority(RequestPriority.CRITICAL);
            requestBuilder.mHttpRequestBuilder.setResponseParser(new LivePlaybackResourceResponseParser(prsv2ResourceRequest.mTitleId, prsv2ResourceRequest.mForValidation));

            requestBuilder.mHttpRequestBuilder.setHttpMethod(Request.HttpMethod.POST);
            final MediaType jsonMediaType = MediaType.parse("application/json");
            // Resource params are created lazily on first use
            if (prsv2ResourceRequest.mResourceParams == null) {
                // The created params are stored back on the request. Later builds of the same
                // request object reuse them without calling the creator again.
                prsv2ResourceRequest.mResourceParams = prsv2ResourceRequest.mResourceParamsCreator.create();
            }
            // The body is the resource params as JSON. A serialization failure ends in the
            // IllegalStateException below.
            requestBuilder.mHttpRequestBuilder.mRequestBody = Request.Body.create(jsonMediaType, ResourceParamsUtils.formatParamsToJsonString(prsv2ResourceRequest.mResourceParams));
            // Authentication comes from the request's session context, which the request's
            // constructor guarantees is non-null.
            requestBuilder.setAuthentication(prsv2ResourceRequest.mSessionContext);
            return requestBuilder.build();

        } catch (final RequestBuildException | JsonProcessingException e) {
            // Both build and JSON errors surface as an unchecked IllegalStateException with the
            // cause attached.
            throw new IllegalStateException("Unable to generate a request", e);
        }
    }
}
