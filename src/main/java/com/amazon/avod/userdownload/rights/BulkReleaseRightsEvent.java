/*
 * Builds the HTTP request for a queued bulk license-release event and decides how its failures are
 * reported. createRequest turns the stored event body into query parameters, takes customerId out
 * of them to use only as the authentication account, and sends the rest as URL parameters to the
 * ReleaseLicensesForDevice path at background priority. The response goes to a
 * ReleaseRightsResponseParser, and every transport failure is reported as retriable.
 */
package com.amazon.avod.userdownload.rights;

import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.ServiceCallV2Event;
import com.amazon.avod.http.PlaybackHttpRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.util.JSONUtils;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Makes a licensing/ReleaseLicensesForDevice call to the CDP endpoint.
 */
public class BulkReleaseRightsEvent extends ServiceCallV2Event<Void> {
    public BulkReleaseRightsEvent(@Nonnull final EventData eventData, @Nonnull final EventPolicy policy) {
        super(eventData, policy);
    }

    @Nonnull
    @Override
    public Request<Void> createRequest(@Nonnull final EventPersistance persistance) throws RequestBuildException {
        // The event body is parsed into key/value pairs, and whatever remains after customerId is
        // taken out is sent unchanged as URL parameters.
        HashMap<String, String> queryParamMap = JSONUtils.transformStringBodyToHash(getBody());

        // Extract customer ID from query parameters
        String customerId = queryParamMap.remove("customerId");
        // Using remove rather than get keeps customerId out of the URL. A missing or empty value
        // stops request building with a RequestBuildException before any builder is created.
        if (Strings.isNullOrEmpty(customerId)) {
            throw new RequestBuildException("Missing customerId");
        }

        // ImmutableMap rejects null values, so the possibly null session id is wrapped in an
        // Optional and may be absent.
        ImmutableMap<String, Optional<String>> headerMap = ImmutableMap.of(
                "x-atv-session-id", Optional.fromNullable(getSessionId()));

        final ImmutableMap<String, String> authParams = ImmutableMap.of(
                "accountDirectedId", customerId);

        final PlaybackHttpRequestBuilder httpRequestBuilder = PlaybackHttpRequestBuilder.newBuilder();
        httpRequestBuilder.setUrlPath("/cdp/licensing/ReleaseLicensesForDevice");
        httpRequestBuilder.setAuthentication(authParams);
        httpRequestBuilder.setHeaders(headerMap);
        httpRequestBuilder.setUrlParamMap(queryParamMap);
        httpRequestBuilder.setResponseParser(new ReleaseRightsResponseParser());
        httpRequestBuilder.setRequestPriority(RequestPriority.BACKGROUND);

        return httpRequestBuilder.build();
    }

    @Override
    public EventResponse postProcessFailure(@Nonnull final EventPersistance persistance, @Nonnull final BoltException boltException) {
        // The failure category comes from the component recorded on the BoltException. The type is
        // always RETRIABLE, whatever the cause.
        return EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, toFailureCategory(boltException.mComponent));
    }
}
