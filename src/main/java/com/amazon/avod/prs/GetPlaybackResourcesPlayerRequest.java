/*
 * Builds the HTTP request for the catalog GetPlaybackResources endpoint from a title, its
 * material, consumption and usage types, the wanted resources, extra parameters and a session
 * context. The fixed values become URL query parameters, and any extra query parameters are
 * appended to them. Extra body parameters, when present, turn the call into a form-encoded POST;
 * otherwise it is a GET. The response is parsed by PlaybackResourceResponseParser, and
 * authentication comes from an interceptor built with the session context.
 */
package com.amazon.avod.prs;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.http.PlaybackAuthHttpInterceptor;
import com.amazon.avod.http.PlaybackHttpRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.bolthttp.Request;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Set;

public class GetPlaybackResourcesPlayerRequest implements GetPlaybackResourcesRequestProvider {

    @Override
    public Request<PlaybackResourcesWrapper> buildRequest(
            final String titleId,
            final VideoMaterialType videoMaterialType,
            final ConsumptionType consumptionType,
            final ResourceUsage resourceUsage,
            final Set<Resource> desiredResources,
            final AdditionalParams additionalParams,
            final Map<String, String> sessionContext) {
        // Every argument must be non-null; a NullPointerException carries the name of the missing
        // argument.
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
        Preconditions.checkNotNull(consumptionType, "consumptionType");
        Preconditions.checkNotNull(resourceUsage, "resourceUsage");
        Preconditions.checkNotNull(desiredResources, "desiredResources");
        Preconditions.checkNotNull(additionalParams, "additionalParams");
        Preconditions.checkNotNull(sessionContext, "sessionContext");

        final ImmutableMap.Builder<String, String> urlQueryParamsBuilder = new ImmutableMap.Builder<String, String>();
        urlQueryParamsBuilder.put("titleId", titleId);
        urlQueryParamsBuilder.put("videoMaterialType", videoMaterialType.strValue);
        urlQueryParamsBuilder.put("consumptionType", consumptionType.strValue);
        urlQueryParamsBuilder.put("resourceUsage", resourceUsage.strValue);
        // Each resource's string form is joined with commas through the shared JOINER, which drops
        // null elements; two resources A and B become "A,B", in the set's iteration order.
        urlQueryParamsBuilder.put("desiredResources", JOINER.join(desiredResources));

        final ImmutableMap.Builder<String, String> bodyParamsBuilder = new ImmutableMap.Builder<String, String>();

        // Body parameters are collected apart from the query, because they are only sent when the
        // request becomes a POST.
        if (additionalParams.hasPostBodyParams()) {
            bodyParamsBuilder.putAll(additionalParams.getPostBodyParams());
        }

        if (additionalParams.hasQueryStringParams()) {
            // Guava's ImmutableMap builder rejects duplicate keys at build(), so an extra query
            // parameter such as "titleId" makes the builder call below throw
            // IllegalArgumentException, which the catch does not handle.
            urlQueryParamsBuilder.putAll(additionalParams.getQueryStringParams());
        }

        try {
            // Background priority unless the resources are needed for immediate consumption
            final RequestPriority requestPriority = (resourceUsage == ResourceUsage.ImmediateConsumption ? RequestPriority.CRITICAL : RequestPriority.BACKGROUND);
            final PlaybackHttpRequestBuilder requestBuilder = PlaybackHttpRequestBuilder.newBuilder()
                    .setUrlPath("/cdp/catalog/GetPlaybackResources")
                    .setUrlParamMap(urlQueryParamsBuilder.build())
                    .setRequestPriority(requestPriority);
            requestBuilder.mHttpRequestBuilder.setResponseParser(new PlaybackResourceResponseParser());
            // The same flag picks POST or GET, so an AdditionalParams that reports true with an
            // empty map still yields a POST with an empty form.
            if (additionalParams.hasPostBodyParams()) {
                requestBuilder.mHttpRequestBuilder.setHttpMethod(Request.HttpMethod.POST);
                final ImmutableMap<String, String> formValues = bodyParamsBuilder.build();
                Preconditions.checkNotNull(formValues, "formValues");
                requestBuilder.mHttpRequestBuilder.mRequestBody = new Request.Body.FormRequestBody(formValues);
            } else {
                requestBuilder.mHttpRequestBuilder.setHttpMethod(Request.HttpMethod.GET);
            }
            // Set after the builder is configured, so the interceptor wraps the builder's own auth
            // provider together with this request's session context.
            requestBuilder.mAuthInterceptor = new PlaybackAuthHttpInterceptor(requestBuilder.mPlaybackAuthProvider, sessionContext);
            return requestBuilder.build();
        } catch (final RequestBuildException e) {
            // RequestBuildException is checked, and wrapping it keeps buildRequest free of a
            // throws clause.
            throw new IllegalStateException("Unable to generate a request", e);
        }
    }
}
