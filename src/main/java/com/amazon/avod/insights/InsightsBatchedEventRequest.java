package com.amazon.avod.insights;

import com.amazon.avod.events.BatchedEventRequest;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.HttpRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Child class for building the overall batch request for Insights. Sends the embedded child events
 * as a JSON array.
 */
public class InsightsBatchedEventRequest extends BatchedEventRequest<Void> {
    public InsightsConfig mConfig;
    public String mEndpointBase;
    public Map<String, String> mQueryParams;

    public InsightsBatchedEventRequest(final EventData eventData, final EventPolicy policy, final InsightsConfig config,
            final String endpointBase, final Map<String, String> queryParams) {
        super(eventData, policy, config.mBatchedHelper, config.mBatchedConfig);
        mConfig = config;
        mEndpointBase = Preconditions.checkNotNull(endpointBase, "endpointBase");
        mQueryParams = Preconditions.checkNotNull(queryParams, "queryParams");
    }

    @Override
    public Request<Void> createRequest(final EventPersistance persistence) throws RequestBuildException {
        final ATVRequestBuilder requestBuilder = ATVRequestBuilder.newBuilder();
        // mEndpointBase becomes the last path segment after "/cdp/insights/reportEvent/v1/".
        requestBuilder.setUrlPath("/cdp/insights/reportEvent/v1/" + mEndpointBase);
        requestBuilder.setUrlParamMap(mQueryParams);
        // Expired children are left out.
        return createRequest(requestBuilder, getUnexpiredChildEvents(persistence), getTokenKey());
    }

    /**
     * Completes a request whose URL is set: it POSTs the bodies of the events as one JSON array,
     * authenticated with the token key. The QoS events are sent the same way.
     */
    public static Request<Void> createRequest(final ATVRequestBuilder requestBuilder, final List<EventData> events,
            final TokenKey tokenKey) throws RequestBuildException {
        final JSONArray childEventData = new JSONArray();
        try {
            // Each child body is parsed back into a JSONObject, so the request body is one JSON
            // array, e.g. [{...},{...}].
            for (final EventData eventData : events) {
                childEventData.put(new JSONObject(eventData.getBody()));
            }
        } catch (final JSONException ex) {
            // One malformed child body fails the whole batch.
            throw new RequestBuildException(ex);
        }

        final MediaType mediaType = HttpRequestBuilder.LazyLoad.STRING_MEDIA_TYPE;
        Preconditions.checkState(mediaType != null, "mediaTye null");
        requestBuilder.setHttpMethod(Request.HttpMethod.POST);
        requestBuilder.mHttpRequestBuilder.mRequestBody = Request.Body.create(mediaType, childEventData.toString());
        final Set retryableExceptions = InsightsFailureType.getRetryableExceptions();
        Preconditions.checkNotNull(retryableExceptions, "retryableExceptions");
        // Exceptions listed by InsightsFailureType are the ones the request may retry.
        requestBuilder.mRetryableExceptions.addAll(retryableExceptions);
        final Optional responseHandler = Optional.of(new InsightsResponseHandler());
        Preconditions.checkNotNull(responseHandler, "responseHandler");
        // Any non-200 response throws from InsightsResponseHandler.
        requestBuilder.mResponseHandler = responseHandler;
        // Authenticates with the token key given (a batch gives its own).
        requestBuilder.setAuthentication(tokenKey);

        return requestBuilder.build();
    }

    @Override
    public EventResponse postProcessFailure(final EventPersistance persistence, final BoltException exception) {
        return null;
    }
}
