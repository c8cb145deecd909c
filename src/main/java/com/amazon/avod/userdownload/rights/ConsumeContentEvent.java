/*
 * Builds the HTTP request for a queued content-consumption event. The stored body supplies the URL
 * parameters, and the device clock time is added each time createRequest runs, so a retried event
 * carries the time of that attempt. Authentication uses the account and profile ids from the
 * event's token key when present, attached through an auth interceptor built on the builder's own
 * auth provider. The response body is ignored, and every failure is reported as retriable.
 */
package com.amazon.avod.userdownload.rights;

import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.ServiceCallV2Event;
import com.amazon.avod.http.PlaybackAuthHttpInterceptor;
import com.amazon.avod.http.PlaybackHttpRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.net.IgnoreResponseParser;
import com.amazon.avod.util.JSONUtils;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Makes a licensing/ConsumeContent call to the CDP endpoint.
 */
public class ConsumeContentEvent extends ServiceCallV2Event<Void> {
    public ConsumeContentEvent(@Nonnull final EventData eventData, @Nonnull final EventPolicy policy) {
        super(eventData, policy);
    }

    @Override
    @Nonnull
    public Request<Void> createRequest(@Nonnull final EventPersistance persistance) throws RequestBuildException {
        HashMap<String, String> queryParamMap = JSONUtils.transformStringBodyToHash(getBody());

        // Add the customer's current time to the list of URL query parameters
        long currentTime = System.currentTimeMillis();
        // The time is in milliseconds since the epoch. put replaces any currentClientTime already
        // stored in the body.
        queryParamMap.put("currentClientTime", String.valueOf(currentTime));

        ImmutableMap<String, Optional<String>> headerMap = ImmutableMap.of(
                "x-atv-session-id", Optional.fromNullable(getSessionId()));

        // Get the user's customer ID and profile ID
        String customerId = null;
        // With no token key, both ids stay null, authParams ends up empty, and the request is
        // still built.
        if (getTokenKey() != null) {
            customerId = getTokenKey().mAccountDirectedId;
        }
        String profileId = null;
        if (getTokenKey() != null) {
            profileId = getTokenKey().mProfileDirectedId;
        }

        // A mutable map is used here so that either id can be left out when it is null.
        // ImmutableMap.of would reject a null value.
        HashMap<String, String> authParams = new HashMap<>();

        if (customerId != null) {
            authParams.put("accountDirectedId", customerId);
        }
        if (profileId != null) {
            authParams.put("profileDirectedId", profileId);
        }

        final PlaybackHttpRequestBuilder httpRequestBuilder = PlaybackHttpRequestBuilder.newBuilder();
        httpRequestBuilder.setUrlPath("/cdp/licensing/ConsumeContent");
        httpRequestBuilder.setHeaders(headerMap);
        httpRequestBuilder.setUrlParamMap(queryParamMap);
        httpRequestBuilder.setResponseParser(new IgnoreResponseParser());
        httpRequestBuilder.setRequestPriority(RequestPriority.BACKGROUND);
        // The interceptor is assigned directly. It pairs the builder's existing auth provider with
        // the id map built above, and it has to be in place before build() is called.
        httpRequestBuilder.mAuthInterceptor =
                new PlaybackAuthHttpInterceptor(
                        httpRequestBuilder.mPlaybackAuthProvider,
                        authParams);

        return httpRequestBuilder.build();
    }

    @Override
    public EventResponse postProcessFailure(@Nonnull final EventPersistance persistance, @Nonnull final BoltException boltException) {
        // As with the other rights events, every transport failure is marked RETRIABLE, with a
        // category taken from the failing component.
        return EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, toFailureCategory(boltException.mComponent));
    }
}
