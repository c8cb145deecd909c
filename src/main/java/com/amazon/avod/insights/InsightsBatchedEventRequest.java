package com.amazon.avod.insights;

import com.amazon.avod.events.BatchedEventRequest;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.HttpRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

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
        final JSONArray childEventData = new JSONArray();
        try {
            // Each child body is parsed back into a JSONObject, so the request body is one JSON
            // array, e.g. [{...},{...}]. Expired children are left out.
            for (final EventData eventData : getUnexpiredChildEvents(persistence)) {
                childEventData.put(new JSONObject(eventData.getBody()));
            }
        } catch (final JSONException ex) {
            // One malformed child body fails the whole batch.
            throw new RequestBuildException(ex);
        }

        final MediaType mediaType = HttpRequestBuilder.LazyLoad.STRING_MEDIA_TYPE;
        Preconditions.checkState(mediaType != null, "mediaTye null");
        final ATVRequestBuilder requestBuilder = ATVRequestBuilder.newBuilder();
        // mEndpointBase becomes the last path segment after "/cdp/insights/reportEvent/v1/".
        requestBuilder.setUrlPath("/cdp/insights/reportEvent/v1/" + mEndpointBase);
        requestBuilder.setHttpMethod(Request.HttpMethod.POST);
        requestBuilder.mHttpRequestBuilder.mRequestBody = Request.Body.create(mediaType, childEventData.toString());
        requestBuilder.setUrlParamMap(mQueryParams);
        final Set retryableExceptions = InsightsFailureType.getRetryableExceptions();
        Preconditions.checkNotNull(retryableExceptions, "retryableExceptions");
        // Exceptions listed by InsightsFailureType are the ones the request may retry.
        requestBuilder.mRetryableExceptions.addAll(retryableExceptions);
        final Optional responseHandler = Optional.of(new InsightsResponseHandler());
        Preconditions.checkNotNull(responseHandler, "responseHandler");
        // Any non-200 response throws from InsightsResponseHandler.
        requestBuilder.mResponseHandler = responseHandler;
        // Authenticates with the token stored on the batch.
        requestBuilder.setAuthentication(getTokenKey());

        return requestBuilder.build();
    }

    @Override
    public EventResponse postProcessFailure(final EventPersistance persistence, final BoltException exception) {
        return null;
    }
}
