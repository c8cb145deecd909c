package com.amazon.avod.http;

import android.location.Location;
import android.net.Uri;
import android.os.Build;

import com.amazon.avod.config.HttpClientConfig;
import com.amazon.avod.config.ServiceDebugConfig;
import com.amazon.avod.http.internal.UrlServiceNameProvider;
import com.amazon.avod.location.LocationCoordinator;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.perf.MetricsDebugger;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.session.ServiceSessionManager;
import com.amazon.avod.util.IETFUtils;
import com.amazon.bolthttp.HttpInterceptor;
import com.amazon.bolthttp.Request;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class makes it easier to build HTTP requests that will interact with ATV. It sets defaults for ATV.
 *
 * <p>When making requests to ATV that requires the ATV parameters, you should use this builder.
 *
 * @param <T> type this request will return
 */
public class PlaybackHttpRequestBuilder<T> {

    /**
     * A single provider instance shared by every builder made through newBuilder().
     */
    public static final MetricEventListener.ServiceNameProvider URL_SERVICE_NAME_PROVIDER = new UrlServiceNameProvider();

    public final DeviceIdentity mDeviceIdentity;
    public final PlaybackAuthProvider mPlaybackAuthProvider;
    public final String mTerminatorId;
    public final ServiceSessionManager mServiceSessionManager;
    public final LocationCoordinator mLocationCoordinator;
    public String mUrlPath;
    public final Map<String, String> mUrlParamMap = new HashMap<>();
    public final HttpRequestBuilder<T> mHttpRequestBuilder;
    public final HttpClientConfig mHttpClientConfig;
    public final ServiceDebugConfig mServiceDebugConfig;
    /**
     * An absent value is passed on as it is. build() uses one to mark a suppressed
     * Accept-Language.
     */
    public final Map<String, Optional<String>> mHeaders = new HashMap<>();
    public final HttpRequestConfig mHttpRequestConfig;
    public final MetricEventListener.ServiceNameProvider mServiceNameProvider;
    public Optional<String> mOverriddenEndpoint = Optional.absent();
    public boolean mShouldSuppressAcceptLanguageHeader = false;
    public boolean mShouldSuppressAtvUrlParams = false;
    /**
     * Only false is copied to HttpRequestBuilder; true leaves its own retry setting unchanged.
     */
    public boolean mShouldRetry = true;
    public HttpInterceptor mAuthInterceptor;

    public PlaybackHttpRequestBuilder(final HttpRequestBuilder<T> httpRequestBuilder,
            final DeviceIdentity deviceProperties,
            final HttpRequestConfig httpRequestConfig,
            final HttpClientConfig config,
            final MetricEventListener.ServiceNameProvider serviceNameProvider,
            final ServiceSessionManager serviceSessionManager,
            final LocationCoordinator locationCoordinator,
            final PlaybackAuthProvider playbackAuthProvider,
            final String terminatorId,
            final ServiceDebugConfig serviceDebugConfig) {
        mHttpRequestBuilder = Preconditions.checkNotNull(httpRequestBuilder, "httpRequestBuilder");
        mDeviceIdentity = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
        mHttpRequestConfig = Preconditions.checkNotNull(httpRequestConfig, "httpRequestConfig");
        mHttpClientConfig = Preconditions.checkNotNull(config, "config");
        mServiceNameProvider = Preconditions.checkNotNull(serviceNameProvider, "serviceNameProvider");
        mServiceSessionManager = Preconditions.checkNotNull(serviceSessionManager, "serviceSessionManager");
        mLocationCoordinator = Preconditions.checkNotNull(locationCoordinator, "locationCoordinator");
        mPlaybackAuthProvider = Preconditions.checkNotNull(playbackAuthProvider, "playbackAuthProvider");
        mTerminatorId = Preconditions.checkNotNull(terminatorId, "terminatorId");
        mServiceDebugConfig = Preconditions.checkNotNull(serviceDebugConfig, "serviceDebugConfig");
    }

    /**
     * This method create a {@link PlaybackHttpRequestBuilder} with default headers and parameters that are required
     * for interacting with ATV.
     *
     * @return the http request builder
     * @param <T> return type of the request
     */
    public static <T> PlaybackHttpRequestBuilder<T> newBuilder() {
        final MediaSystemSharedDependencies mediaSystemSharedDependencies =
                MediaSystemSharedDependencies.SingletonHolder.sInstance;
        // Blocks, ignoring interrupts, until shared dependencies are ready, because device
        // identity, auth provider and terminator id are read from them right below.
        mediaSystemSharedDependencies.mInitializationLatch.waitOnInitializationUninterruptibly();

        final HttpRequestBuilder<T> builder = new HttpRequestBuilder<>(HttpRequestConfig.SingletonHolder.INSTANCE,
                MetricsDebugger.SingletonHolder.sInstance);
        return new PlaybackHttpRequestBuilder<>(
                builder,
                mediaSystemSharedDependencies.getDeviceIdentity(),
                HttpRequestConfig.SingletonHolder.INSTANCE,
                HttpClientConfig.SingletonHolder.INSTANCE,
                URL_SERVICE_NAME_PROVIDER,
                ServiceSessionManager.SingletonHolder.sInstance,
                LocationCoordinator.SingletonHolder.sInstance,
                mediaSystemSharedDependencies.getPlaybackAuthProvider(),
                mediaSystemSharedDependencies.mTerminatorId,
                ServiceDebugConfig.SingletonHolder.INSTANCE);
    }

    /*
     * Builds the request with the default headers
     */
    public Request<T> build() throws RequestBuildException {
        // When suppressed, no default ATV query parameters are added and the caller's parameters
        // stay as given.
        if (!mShouldSuppressAtvUrlParams) {
            // These puts overwrite any caller value for format, deviceTypeID, firmware, deviceID
            // and the locales. Only version keeps a value the caller set.
            mUrlParamMap.put("format", "json");
            if (!mUrlParamMap.containsKey("version")) {
                mUrlParamMap.put("version", "1");
            }
            mUrlParamMap.put("deviceTypeID", mDeviceIdentity.getDeviceTypeId());
            // For example, SDK "30" and app version "1.2.3" give "fmw:30-app:1.2.3".
            mUrlParamMap.put("firmware", "fmw:" + Build.VERSION.SDK + "-app:" + mDeviceIdentity.getAppVersionName());
            mUrlParamMap.put("deviceID", mDeviceIdentity.getDeviceId());
            mUrlParamMap.put("uxLocale", IETFUtils.toAmazonLocaleString(Locale.getDefault()));
            mUrlParamMap.put("osLocale", IETFUtils.toAmazonLocaleString(Locale.getDefault()));

            // The parameter name comes from config, so the key is known only at runtime.
            if (mHttpRequestConfig.mEnableSoftwareVersionHeader.getValue().booleanValue()) {
                mUrlParamMap.put(mHttpRequestConfig.mSoftwareVersionHeaderKey.getValue(),
                        String.valueOf(mDeviceIdentity.getAppMajorVersion()));
            }
        }

        // An Accept header set by the caller wins; otherwise JSON is requested.
        if (!mHeaders.containsKey("Accept")) {
            mHeaders.put("Accept", Optional.of("application/json"));
        }

        // Suppression stores an absent value rather than leaving the key out, which replaces any
        // Accept-Language the caller set. Without suppression, an empty locale string leaves a
        // caller's value in place.
        if (mShouldSuppressAcceptLanguageHeader) {
            mHeaders.put("Accept-Language", Optional.<String>absent());
        } else {
            final String acceptLanguageHeaderValue = IETFUtils.toAmazonLocaleString(Locale.getDefault());
            if (!Strings.isNullOrEmpty(acceptLanguageHeaderValue)) {
                mHeaders.put("Accept-Language", Optional.of(acceptLanguageHeaderValue));
            }
        }

        mServiceSessionManager.mInitializationLatch.checkInitialized();
        final String sessionId = mServiceSessionManager.mSessionId;
        // The session header is added only when a session id exists.
        if (sessionId != null) {
            mHeaders.put("x-atv-session-id", Optional.fromNullable(sessionId));
        }

        final Optional<Location> lastKnownLocation;
        // A mock location, when present, supplies the latitude and longitude headers.
        if (mLocationCoordinator.mMockLocation.isPresent()) {
            lastKnownLocation = mLocationCoordinator.mMockLocation;
        } else {
            // Without a mock location, the coordinator's last known location is used, if any
            lastKnownLocation = mLocationCoordinator.getLastLocation();
        }
        final Location requestLocation = lastKnownLocation.orNull();
        // Coordinates are sent as decimal strings, for example "47.6" and "-122.3".
        if (requestLocation != null) {
            mHeaders.put("x-atv-latitude", Optional.of(String.valueOf(requestLocation.getLatitude())));
            mHeaders.put("x-atv-longitude", Optional.of(String.valueOf(requestLocation.getLongitude())));
        }
        // User-Agent is always overwritten here. The config fallback is used only when
        // DEFAULT_USER_AGENT is null.
        mHeaders.put("User-Agent",
                Optional.of(Optional.fromNullable(HttpRequestBuilder.LazyLoad.DEFAULT_USER_AGENT)
                        .or(mHttpRequestConfig.mFallbackUserAgent.getValue())));

        final String endpointUrl;
        // An overridden endpoint skips terminator and resiliency-fallback URL selection entirely.
        if (mOverriddenEndpoint.isPresent()) {
            endpointUrl = mOverriddenEndpoint.get();
        } else {
            Preconditions.checkNotNull(mTerminatorId, "terminatorId");
            // Use the first resiliency fallback base URL when enabled and configured
            final boolean useResiliencyFallback =
                    mHttpClientConfig.mShouldUseResiliencyFallbackUrls.getValue().booleanValue()
                            && !mHttpClientConfig.mResiliencyFallbackBaseUrls.getValue().isEmpty();
            endpointUrl = useResiliencyFallback
                    ? mHttpClientConfig.getTerminatorServiceCallUrl(mTerminatorId,
                            mHttpClientConfig.mResiliencyFallbackBaseUrls.getValue().get(0))
                    : mHttpClientConfig.getTerminatorServiceCallUrl(mTerminatorId,
                            mHttpClientConfig.mTerminatorServiceCallUrlSuffix.getValue());
        }

        // path() replaces any path already present in the endpoint URL with mUrlPath.
        mHttpRequestBuilder.setUri(Uri.parse(endpointUrl).buildUpon().path(mUrlPath).build());
        mHttpRequestBuilder.setHeaders(mHeaders);
        mHttpRequestBuilder.mUrlParamMap = Preconditions.checkNotNull(mUrlParamMap, "urlParamMap");
        final MetricEventListener eventListener = new MetricEventListener(mServiceNameProvider);
        Preconditions.checkNotNull(eventListener, "eventListener");
        // Each build() call appends a new listener to the same HttpRequestBuilder, so building
        // twice registers two listeners.
        mHttpRequestBuilder.mEventListeners.add(eventListener);
        // Null unless setAuthentication was called.
        mHttpRequestBuilder.mHttpInterceptor = mAuthInterceptor;

        if (!mShouldRetry) {
            mHttpRequestBuilder.mShouldRetry = false;
        }

        return mHttpRequestBuilder.build();
    }

    /**
     * Set authentication.
     *
     * @param authenticationParameters parameters used for authenticating this request.
     * @return this builder
     * @see PlaybackAuthHttpInterceptor
     */
    public PlaybackHttpRequestBuilder<T> setAuthentication(final Map<String, String> authenticationParameters) {
        // Replaces the interceptor from any earlier call. It takes effect only in build().
        mAuthInterceptor = new PlaybackAuthHttpInterceptor(mPlaybackAuthProvider, authenticationParameters);
        return this;
    }

    /**
     * Add additional headers.
     *
     * @param headers headers used for this request
     * @return this builder
     */
    public PlaybackHttpRequestBuilder<T> setHeaders(final Map<String, Optional<String>> headers) {
        Preconditions.checkNotNull(headers, "headers");
        // Merged over existing headers, with later keys replacing earlier ones. build() still
        // overwrites User-Agent, and Accept-Language unless the locale string is empty.
        this.mHeaders.putAll(headers);
        return this;
    }

    /**
     * The endpoint to send the request to.
     *
     * @param endpoint endpoint
     * @return this builder
     */
    public PlaybackHttpRequestBuilder<T> setOverriddenEndpoint(final String endpoint) {
        // Null clears the override, so build() goes back to the terminator URL.
        this.mOverriddenEndpoint = Optional.fromNullable(endpoint);
        return this;
    }

    /**
     * Set the request priority for this request.
     *
     * @param priority request priority
     * @return this builder
     */
    public PlaybackHttpRequestBuilder<T> setRequestPriority(final RequestPriority priority) {
        Preconditions.checkNotNull(priority, "priority");
        this.mHeaders.put("x-request-priority", Optional.of(priority.mPriorityString));
        return this;
    }

    /**
     * Add additional url params for this request.
     *
     * @param urlParamMap url params
     * @return this builder
     */
    public PlaybackHttpRequestBuilder<T> setUrlParamMap(final Map<String, String> urlParamMap) {
        Preconditions.checkNotNull(urlParamMap, "urlParamMap");
        // Unless ATV parameters are suppressed, build() overwrites these keys with its defaults,
        // except version.
        this.mUrlParamMap.putAll(urlParamMap);
        return this;
    }

    /**
     * The path portion of the url for this request
     *
     * @param urlPath path
     * @return this builder
     */
    public PlaybackHttpRequestBuilder<T> setUrlPath(final String urlPath) {
        this.mUrlPath = Preconditions.checkNotNull(urlPath, "urlPath");
        return this;
    }

    /**
     * A raw query string appended, unencoded, after the url params.
     *
     * @param urlParamString query string, may be null
     * @return this builder
     */
    public PlaybackHttpRequestBuilder<T> setUrlParamString(final String urlParamString) {
        mHttpRequestBuilder.mUrlParamString = urlParamString;
        return this;
    }

    /**
     * Whether build() leaves out the default ATV url params.
     *
     * @param shouldSuppressAtvUrlParams true to send only the caller's params
     * @return this builder
     */
    public PlaybackHttpRequestBuilder<T> setShouldSuppressAtvUrlParams(final boolean shouldSuppressAtvUrlParams) {
        mShouldSuppressAtvUrlParams = shouldSuppressAtvUrlParams;
        return this;
    }

    /**
     * @param method HTTP method of this request
     * @return this builder
     */
    public PlaybackHttpRequestBuilder<T> setHttpMethod(final Request.HttpMethod method) {
        mHttpRequestBuilder.setHttpMethod(method);
        return this;
    }

    /**
     * @param parser parser of the response body
     * @return this builder
     */
    public PlaybackHttpRequestBuilder<T> setResponseParser(final Parser<T> parser) {
        mHttpRequestBuilder.setResponseParser(parser);
        return this;
    }
}
