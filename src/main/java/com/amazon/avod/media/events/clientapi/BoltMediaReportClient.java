/*
 * Sends media-event reports over HTTP and fetches the server's reporting settings. bootstrap
 * issues a GET, and submitReport turns a MediaReport into one JSON object that buildReport POSTs,
 * gzipped or as plain text. Both paths end in request, which runs the call synchronously on the
 * ServiceClient and turns failures into the two checked exceptions. Every entry point first calls
 * cacheConfigs, which copies the configuration values into fields once, so later configuration
 * changes are not seen by the same instance. When test reporting is enabled, each report is also
 * posted to a second, separately configured endpoint before the main one.
 */
package com.amazon.avod.media.events.clientapi;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.http.HttpStatusCodeException;
import com.amazon.avod.http.PlaybackHttpRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.json.JacksonResponseParser;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.SerializationUtils;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;

/**
 * Bolt based client implementation for reporting media events.
 */
public class BoltMediaReportClient implements MediaReportClient {

    /**
     * Configuration values read once by cacheConfigs: the main endpoint's protocol, domain, schema
     * version and query parameters; a test endpoint with its own protocol, domain, path and
     * parameters; and whether report bodies are gzipped.
     */
    public static class MediaReportClientConfig extends MediaConfigBase {
        public final ConfigurationValue<String> mProtocol =
                newStringConfigValue("playback.aloysius.endpoint.protocol", "https");
        public final ConfigurationValue<String> mDomain =
                newStringConfigValue("playback.aloysius.endpoint.domain", "reports.example");
        public final ConfigurationValue<String> mSchemaVersion =
                newStringConfigValue("playback.aloysius.endpoint.schemaVersion_1", "AV20180101");
        public final ConfigurationValue<Map<String, String>> mUrlParams =
                newStringMapConfigValue("playback.aloysius.endpoint.urlParams", "", ",", "=", ConfigType.SERVER);
        public final ConfigurationValue<Boolean> mEnableTestEndpointReporting =
                newBooleanConfigValue("playback.aloysius.test.endpoint.enabled", false);
        public final ConfigurationValue<String> mTestEndpointProtocol =
                newStringConfigValue("playback.aloysius.test.endpoint.protocol", "https");
        public final ConfigurationValue<String> mTestEndpointDomain =
                newStringConfigValue("playback.aloysius.test.endpoint.domain", "test-reports.example");
        public final ConfigurationValue<String> mTestEndpointPath =
                newStringConfigValue("playback.aloysius.test.endpoint.path", "/Prod/v1/");
        public final ConfigurationValue<Map<String, String>> mTestEndpointUrlParams =
                newStringMapConfigValue("playback.aloysius.test.endpoint.urlParams",
                        "callbackurl=https://status-hook.example/debug",
                        ",", "=", ConfigType.SERVER);
        /**
         * When true, buildReport gzips every report body and adds Content-Encoding and
         * Content-Length headers.
         */
        public final ConfigurationValue<Boolean> mAloysiusGZIPCompressionEnabled =
                newBooleanConfigValue("playback.aloysius.gzip.enabled", true, ConfigType.SERVER);
    }

    /**
     * Path segment names given to createUri, producing paths such as /Bootstrap/<schema version>
     * and /Events/<schema version>.
     */
    private final String BOOTSTRAP_NAME = "Bootstrap";
    private final String EVENTS_NAME = "Events";
    /**
     * Sent as the content type for both plain and gzipped bodies; in the gzip case the
     * Content-Encoding header marks the bytes as compressed.
     */
    public final MediaType mMediaTypeApplicationJson =
            MediaType.parse("application/json; charset=utf-8");

    public final ServiceClient mServiceClient;
    public final JsonFactory mJsonFactory;
    public final MediaReportClientConfig mClientConfig;
    public final PlaybackHttpRequestBuilderFactory mRequestFactory;
    public final JacksonResponseParser<BootstrapConfig> mBootstrapResponseParser;
    public final JacksonResponseParser<UpdateConfig> mUpdateResponseParser;

    /**
     * Snapshots filled by the first cacheConfigs call; until then they hold null or false, so they
     * must only be read after a method that calls cacheConfigs.
     */
    public Map<String, String> mUrlParams;
    public String mProtocol;
    public String mDomain;
    public String mSchemaVersion;
    public Map<String, String> mTestEndpointUrlParams;
    public boolean mIsTestEndpointReportingEnabled;
    public String mTestEndpointPath;
    public String mTestEndpointProtocol;
    public String mTestEndpointDomain;
    /**
     * Set by cacheConfigs so the configuration values are read at most once per instance.
     */
    public boolean mAreConfigsCached = false;
    public boolean mIsAloysiusGZIPCompressionEnabled;

    /**
     * Creates a new MediaReportClient implemented using Bolt.
     *
     * @param jsonFactory The JsonFactory used for creating the media report.
     * @param serviceClient The Service Client used for executing the http call.
     * @param config The configs used for the base URL.
     */
    public BoltMediaReportClient(
            final PlaybackHttpRequestBuilderFactory requestFactory,
            final JsonFactory jsonFactory,
            final ServiceClient serviceClient,
            final MediaReportClientConfig config
    ) {
        // A null argument fails at once with a NullPointerException whose message names the
        // argument.
        mRequestFactory = Preconditions.checkNotNull(requestFactory, "requestFactory");
        mJsonFactory = Preconditions.checkNotNull(jsonFactory, "jsonFactory");
        mServiceClient = Preconditions.checkNotNull(serviceClient, "serviceClient");
        mClientConfig = Preconditions.checkNotNull(config, "clientConfig");

        // Shared by every request this client makes; they map JSON response bodies onto the config
        // classes through their Jackson builders.
        this.mBootstrapResponseParser = new JacksonResponseParser<>(BootstrapConfig.class);
        this.mUpdateResponseParser = new JacksonResponseParser<>(UpdateConfig.class);
    }

    @Override
    public BootstrapConfig bootstrap() throws InvalidRequestException, ServerResponseException {
        DLog.logf("bootstrap");
        cacheConfigs();
        final PlaybackHttpRequestBuilder<BootstrapConfig> builder = PlaybackHttpRequestBuilder.newBuilder();
        builder.setOverriddenEndpoint(createEndpoint());
        // With schema version AV20180101 the path becomes /Bootstrap/AV20180101 under the main
        // endpoint; no query parameters are added.
        builder.setUrlPath(createUri(BOOTSTRAP_NAME));
        builder.mHttpRequestBuilder.setHttpMethod(Request.HttpMethod.GET);
        builder.mHttpRequestBuilder.setResponseParser(mBootstrapResponseParser);
        return request(builder);
    }

    /**
     * Posts an already serialized JSON report to the given endpoint, path and query parameters and
     * returns the parsed UpdateConfig; IOException can only come from gzipping, and the two
     * branches differ only in the body and headers.
     */
    public final UpdateConfig buildReport(String endpoint,
                                          String path,
                                          Map<String, String> urlParams,
                                          final String jsonPayload)
            throws InvalidRequestException, ServerResponseException, IOException {
        cacheConfigs();
        if(mIsAloysiusGZIPCompressionEnabled) {
            // The string is encoded as UTF-8 before compression, so Content-Length is the
            // compressed byte count, not the string length.
            final byte[] compressedPayload = SerializationUtils.gzipStringToBytes(StandardCharsets.UTF_8, jsonPayload);
            final Map<String, Optional<String>> headers = new HashMap<>();
            headers.put("Content-Encoding", Optional.of("gzip"));
            headers.put("Content-Length", Optional.of(String.valueOf(compressedPayload.length)));
            final PlaybackHttpRequestBuilder<UpdateConfig> builder = PlaybackHttpRequestBuilder.newBuilder();
            builder.setOverriddenEndpoint(endpoint);
            builder.setUrlPath(path);
            builder.setUrlParamMap(urlParams);
            builder.mHttpRequestBuilder.setHttpMethod(Request.HttpMethod.POST);
            builder.mHttpRequestBuilder.mRequestBody =
                    new Request.Body.ByteArrayBody(mMediaTypeApplicationJson, compressedPayload);
            builder.setHeaders(headers);
            builder.mHttpRequestBuilder.setResponseParser(mUpdateResponseParser);
            return request(builder);
        } else {
            final PlaybackHttpRequestBuilder<UpdateConfig> builder = PlaybackHttpRequestBuilder.newBuilder();
            builder.setOverriddenEndpoint(endpoint);
            builder.setUrlPath(path);
            builder.setUrlParamMap(urlParams);
            builder.mHttpRequestBuilder.setHttpMethod(Request.HttpMethod.POST);
            // Uncompressed branch: the string goes in as the body and no extra headers are set.
            builder.mHttpRequestBuilder.mRequestBody = Request.Body.create(mMediaTypeApplicationJson, jsonPayload);
            builder.mHttpRequestBuilder.setResponseParser(mUpdateResponseParser);
            return request(builder);
        }
    }

    /**
     * Reads every value on the first call and does nothing on later calls, so each public method
     * can call it freely.
     */
    public final void cacheConfigs(){
        if(!mAreConfigsCached){
            mAreConfigsCached = true;
            mIsAloysiusGZIPCompressionEnabled = mClientConfig.mAloysiusGZIPCompressionEnabled.getValue();
            mIsTestEndpointReportingEnabled = mClientConfig.mEnableTestEndpointReporting.getValue();
            mUrlParams = mClientConfig.mUrlParams.getValue();
            mTestEndpointPath = mClientConfig.mTestEndpointPath.getValue();
            mTestEndpointUrlParams = mClientConfig.mTestEndpointUrlParams.getValue();
            mProtocol = mClientConfig.mProtocol.getValue();
            mDomain = mClientConfig.mDomain.getValue();
            mTestEndpointProtocol = mClientConfig.mTestEndpointProtocol.getValue();
            mTestEndpointDomain = mClientConfig.mTestEndpointDomain.getValue();
            mSchemaVersion = mClientConfig.mSchemaVersion.getValue();
        }
    }

    public final String createEndpoint() {
        cacheConfigs();
        return String.format(Locale.US,
                "%s://%s",
                mProtocol,
                mDomain);
    }

    /**
     * Same shape as createEndpoint but from the test protocol and domain; the test path comes from
     * configuration, not from createUri.
     */
    public final String createTestEndpoint() {
        cacheConfigs();
        return String.format(Locale.US,
                "%s://%s",
                mTestEndpointProtocol,
                mTestEndpointDomain);
    }

    /**
     * Joins the API name and the cached schema version, e.g. Events with AV20180101 gives
     * /Events/AV20180101.
     */
    public final String createUri(final String apiType) {
        cacheConfigs();
        return String.format(Locale.US,
                "/%s/%s",
                apiType,
                mSchemaVersion);
    }

    /**
     * Runs the built request synchronously and returns the parsed value; a build failure becomes
     * InvalidRequestException with no response object, and a failed response is classified below.
     */
    public final <T> T request(final PlaybackHttpRequestBuilder<T> builder)
            throws InvalidRequestException, ServerResponseException {

        cacheConfigs();
        try {
            builder.setAuthentication(null);
            final Request<T> request = builder.build();
            final Response response = mServiceClient.executeSync(request);
            if (response.hasException()) {
                if (response.mException.getCause() instanceof HttpStatusCodeException) {
                    final HttpStatusCodeException httpException = (HttpStatusCodeException) response.mException.getCause();
                    // 4xx responses mean the payload itself was rejected
                    final boolean isClientException = httpException.getStatusCode() >= 400 &&
                            httpException.getStatusCode() < 500;
                    // For example a 404 is thrown here with the response value attached, while a
                    // 503, or an exception whose cause is not an HttpStatusCodeException, falls
                    // through to ServerResponseException.
                    if (isClientException) {
                        throw new InvalidRequestException(
                                "invalid payload",
                                response.mException,
                                response.mValue);
                    }
                }
                throw new ServerResponseException("server error", response.mException);
            } else {
                // Unchecked cast; the value's type comes from the response parser set on the
                // builder.
                return (T) response.mValue;
            }
        } catch (RequestBuildException exception) {
            throw new InvalidRequestException(
                    "bad request, validate inputs before retry",
                    exception, null);
        }


    }

    /**
     * Serializes the report into one object with appInstanceId, clientPublishTimestamp,
     * clientPublishRelativeTime and an events array, then posts it; a failure at the test endpoint
     * is only logged, so the main submission still decides the result.
     */
    @Override
    public UpdateConfig submitReport(final MediaReport mediaReport) throws InvalidRequestException, ServerResponseException {
        Preconditions.checkNotNull(mediaReport, "mediaReport");
        DLog.logf("bootstrap");
        cacheConfigs();
        String jsonPayload = null;
        try {
            cacheConfigs();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final JsonGenerator gen = mJsonFactory.createGenerator(out, JsonEncoding.UTF8);

            gen.writeStartObject();
            gen.writeStringField("appInstanceId", mediaReport.mAppInstanceId);
            gen.writeNumberField("clientPublishTimestamp", mediaReport.mTimestamp);
            // System.nanoTime has an arbitrary origin, so this value is a monotonic reading in
            // milliseconds rather than wall-clock time; mTimestamp carries the report's own
            // timestamp.
            gen.writeNumberField("clientPublishRelativeTime", TimeUnit.NANOSECONDS.toMillis(System.nanoTime()));
            gen.writeArrayFieldStart("events");
            for (final String event: mediaReport.mEvents) {
                // Each string is written verbatim as an array element, so every entry must already
                // be a complete JSON value; a null event list throws NullPointerException here.
                gen.writeRawValue(event);
            }
            gen.writeEndArray();
            gen.writeEndObject();
            // Closing the generator flushes its buffered output into the stream; reading the
            // stream before this could give a truncated payload.
            gen.close();

            jsonPayload = out.toString(Charsets.UTF_8.name());
        } catch (IOException e) {
            throw new InvalidRequestException("error while creating the mediaReport json payload", e, null);
        }

        try {
            DLog.logf("submit %d events", mediaReport.mEvents.size());
            // The test endpoint gets the same payload first; only the two request exceptions are
            // caught, so an IOException from gzipping still reaches the outer handler and stops
            // the main submission too.
            if(mIsTestEndpointReportingEnabled) {
                Preconditions.checkNotNull(jsonPayload, "jsonPayload");
                cacheConfigs();
                try {
                    buildReport(createTestEndpoint(), mTestEndpointPath, mTestEndpointUrlParams, jsonPayload);
                } catch (final InvalidRequestException | ServerResponseException e){
                    DLog.exceptionf(e, "Unable to report events to Aloysius test endpoint");
                }
            }
            // The main submission's UpdateConfig, or its exception, is the method's result.
            return buildReport(createEndpoint(), createUri(EVENTS_NAME), mUrlParams, jsonPayload);
        } catch (IOException e) {
            DLog.errorf("Cannot serialize string %s", jsonPayload);
            // The rejected report is attached as the exception's response object.
            throw new InvalidRequestException("Cannot GZIP payload", e, mediaReport);
        }

    }

    public static class PlaybackHttpRequestBuilderFactory {}
}
