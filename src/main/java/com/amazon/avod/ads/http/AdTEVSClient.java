/*
 * Fetches live ad tracking data for a manifest. getTrackingEvents splits the manifest URL into
 * endpoint, path and query, and adds a platform parameter plus the decorator parameters when a
 * decorator is present. It sends an unauthenticated GET through the shared ServiceClient and lets
 * ResponseParser map the JSON body onto LiveAdTracking. Errors from building or running the
 * request are logged and then rethrown unchanged.
 */
package com.amazon.avod.ads.http;

import com.amazon.avod.ads.api.TEVSClientDecorator;
import com.amazon.avod.ads.api.livetracking.LiveAdTracking;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.http.Parser;
import com.amazon.avod.http.PlaybackHttpRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.base.Preconditions;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Headers;

/**
 * This client is used to talk with the live TEVS service in order to query live tracking events.
 */
public class AdTEVSClient {

    public LiveAdTracking mLiveAdTracking;
    public TEVSClientDecorator mTEVSClientDecorator;
    public final ResponseParser<LiveAdTracking> mResponseParser;
    public final ServiceClient mServiceClient;

    public AdTEVSClient(ServiceClient serviceClient, TEVSClientDecorator tevsClientDecorator) {
        this.mServiceClient = Preconditions.checkNotNull(serviceClient, "serviceClient");
        this.mResponseParser = new ResponseParser<>(LiveAdTracking.class);
        this.mTEVSClientDecorator = null;
        final Set<String> liveSupportedAdTrackingEvents = AdsConfig.getInstance().mLiveSupportedAdTrackingEvents.getValue();
    }

    public final LiveAdTracking getTrackingEvents(String manifestUrl) throws BoltException,
            RequestBuildException,
            MalformedURLException {

        // A malformed manifestUrl fails here with MalformedURLException, before any request is
        // built.
        final URL url = new URL(manifestUrl);
        final Map<String, String> params = new HashMap<>();
        params.put("platform", "android");

        // The advertising id, opt-out setting and consumption id are sent only when a decorator is
        // set, and String.valueOf turns each field into text.
        if (mTEVSClientDecorator != null) {

            params.put("advertisingId", String.valueOf(mTEVSClientDecorator.mAdvertisingId));
            params.put("optOut", String.valueOf(mTEVSClientDecorator.mUserOptOutSetting));
            params.put("consumptionId", String.valueOf(mTEVSClientDecorator.mConsumptionId));
        }

        final PlaybackHttpRequestBuilder playbackHttpRequestBuilder =
                PlaybackHttpRequestBuilder.newBuilder();
        playbackHttpRequestBuilder.setOverriddenEndpoint(url.getProtocol() + "://" + url.getHost());
        playbackHttpRequestBuilder.setUrlPath(url.getPath());
        playbackHttpRequestBuilder.setUrlParamString(url.getQuery());
        playbackHttpRequestBuilder.setUrlParamMap(params);
        // Suppresses the builder's ATV URL parameters and sends the request without
        // authentication.
        playbackHttpRequestBuilder.setShouldSuppressAtvUrlParams(true);
        playbackHttpRequestBuilder.setHttpMethod(Request.HttpMethod.GET);
        playbackHttpRequestBuilder.setAuthentication(null);
        playbackHttpRequestBuilder.setResponseParser(mResponseParser);

        Response<LiveAdTracking> response;
        try {
            final Request<LiveAdTracking> request = playbackHttpRequestBuilder.build();
            response = mServiceClient.executeSync(request);
            // A response that carries an exception is logged, and that same exception is rethrown
            // so callers see the original failure rather than a wrapper.
            if (response.hasException()) {
                DLog.exceptionf(response.mException, "Response Exception");
                throw response.mException;
            }
        } catch (RequestBuildException rbe) {
            DLog.exceptionf(rbe, "Request Builder Exception");
            throw rbe;
        }

        // This line is reached only when no exception was recorded, and the value is whatever the
        // parser produced.
        return response.mValue;
    }

    /**
     * Generic Parser that ignores the request and headers and deserializes the raw body bytes into
     * mTClass with the shared Jackson ObjectMapper. Malformed JSON or a type mismatch surfaces as
     * the exception Jackson throws.
     */
    public static class ResponseParser<T> implements Parser<T> {
        public final Class<T> mTClass;

        public ResponseParser(final Class<T> type) {
            this.mTClass = type;
        }

        @Override
        public T parse(final Request<T> request,
                       final Headers headers,
                       final byte[] bytes) throws Exception {
            return JacksonCache.OBJECT_MAPPER.readValue(bytes, mTClass);
        }
    }

}
