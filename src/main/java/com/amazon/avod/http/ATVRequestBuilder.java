/*
 * Assembles a bolthttp Request for the video service. Callers get a builder from newBuilder, then
 * set the path, HTTP method, authentication, URL parameters and parser, and finally call build.
 * build fills this builder's URL parameter and header maps with device, locale, session and
 * location data. It then resolves the endpoint, picks the event listeners and auth interceptor,
 * sets the retry policies and response handler, and hands everything to the wrapped
 * HttpRequestBuilder. Edge-cached requests skip the per-device data and need no authentication;
 * any other request needs setAuthentication first or build fails. ATVResponseHandler turns a 200
 * body into T through the Parser and any other status into an exception.
 */
package com.amazon.avod.http;

import android.location.Location;
import android.net.Uri;
import android.os.Build;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.config.ServiceDebugConfig;
import com.amazon.avod.core.MissingResponseBodyException;
import com.amazon.avod.di.QaComponentProvider;
import com.amazon.avod.di.QaModule_Dagger;
import com.amazon.avod.http.internal.BearerTokenCache;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.http.internal.UrlServiceNameProvider;
import com.amazon.avod.http.terminatorurl.TerminatorUrlRepository;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.locale.Localization;
import com.amazon.avod.locale.internal.LocalizationConfig;
import com.amazon.avod.location.LocationCoordinator;
import com.amazon.avod.perf.MetricsDebugger;
import com.amazon.avod.service.ATVNetworkRetryPolicy;
import com.amazon.avod.service.ATVResponseRetryPolicy;
import com.amazon.avod.service.StandardOAuthHttpInterceptor;
import com.amazon.avod.session.ServiceSessionManager;
import com.amazon.avod.util.CharsetUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.HttpInterceptorWrapper;
import com.amazon.avod.util.IETFUtils;
import com.amazon.avod.util.Preconditions2;
import com.amazon.bolthttp.EventListener;
import com.amazon.bolthttp.HttpInterceptor;
import com.amazon.bolthttp.HttpResponse;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.policy.impl.Retryability;
import com.amazon.bolthttp.policy.impl.SimpleRetryPolicy;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ATVRequestBuilder<T> {
    /**
     * Maps each RequestPriority to its lower-case level string; the static block checks that every
     * enum constant has an entry.
     */
    public static final ImmutableMap<RequestPriority, String> REQUEST_PRIORITY_SWIFT_PRIORITY_LEVEL;
    public static final MetricEventListener.ServiceNameProvider URL_SERVICE_NAME_PROVIDER;
    /**
     * Network exceptions that may be retried, seeded from the library's safe retryable set; copied
     * into each builder's mRetryableExceptions and also given directly to the HTTP builder in
     * build.
     */
    public static final Set<Class<? extends Exception>> NETWORK_RETRY_SET;

    public final HttpRequestBuilder<T> mHttpRequestBuilder;
    /**
     * A per-builder copy, so additions here leave the shared static set unchanged; it feeds the
     * network retry policy built in build.
     */
    public final Set<Class<? extends Exception>> mRetryableExceptions = new HashSet(NETWORK_RETRY_SET);
    /**
     * When true, build leaves out device, locale, session, location and User-Agent data, and skips
     * the auth interceptor and the region and profile handlers.
     */
    public boolean mSupportsEdgeCaching = false;
    public final Map<String, String> mUrlParamMap = new HashMap();
    /**
     * An absent value is stored for Accept-Language when locale info is off, so a header entry can
     * exist without a value.
     */
    public final Map<String, Optional<String>> mHeaders = new HashMap();
    public Parser<T> mParser;
    /**
     * When this is null or absent, build falls back to an ATVResponseHandler around mParser, which
     * must then be non-null.
     */
    public Optional<HttpResponse.Handler<T>> mResponseHandler;
    public String mUrlPath;
    /**
     * When present, this replaces the terminator service URL as the base of the request URI.
     */
    public Optional<String> mOverriddenEndpoint = Optional.absent();
    public boolean mAppendLocaleInfo = true;
    /**
     * When true, build adds none of the standard query parameters, not even format and version.
     */
    public boolean mShouldSuppressAtvUrlParams = false;
    public final DeviceProperties mDeviceProperties;
    public final Identity mIdentity;
    public final BearerTokenCache mBearerTokenCache;
    public final HttpRequestConfig mHttpRequestConfig;
    public final TerminatorUrlRepository mTerminatorUrlRepository;
    public final ServiceDebugConfig mServiceDebugConfig;
    public final ServiceSessionManager mServiceSessionManager;
    public final MetricEventListener.ServiceNameProvider mServiceNameProvider;
    public final Localization mLocalization;
    public final LocalizationConfig mLocalizationConfig;
    public final LocationCoordinator mLocationCoordinator;
    /**
     * When false, both retry policies get a single attempt and the HTTP builder's own retry flag
     * is cleared.
     */
    public boolean mShouldRetry = true;
    public HttpInterceptor mAuthInterceptor;
    public TokenKey mTokenKey;
    /**
     * When null, build creates a WrongRegionHandler bound to mTokenKey;
     * mRemoteProfileRemovalHandler falls back to a RemoteProfileRemovalHandler the same way.
     */
    public EventListener mWrongRegionHandler;
    public EventListener mRemoteProfileRemovalHandler;

    static {
        ImmutableMap.Builder<RequestPriority, String> requestPriorityMapBuilder = new ImmutableMap.Builder<>();
        requestPriorityMapBuilder.put(RequestPriority.BACKGROUND, RequestPriority.BACKGROUND.mPriorityString.toLowerCase(Locale.US));
        requestPriorityMapBuilder.put(RequestPriority.CRITICAL, RequestPriority.CRITICAL.mPriorityString.toLowerCase(Locale.US));
        // Notifications share the background priority level
        requestPriorityMapBuilder.put(RequestPriority.NOTIFICATION, RequestPriority.BACKGROUND.mPriorityString.toLowerCase(Locale.US));

        ImmutableMap<RequestPriority, String> mappedPriorities = requestPriorityMapBuilder.build();
        // Fails class initialization if any enum constant is missing from the map, so each new
        // RequestPriority needs an entry above.
        Preconditions2.checkFullKeyMapping(RequestPriority.class, mappedPriorities);
        REQUEST_PRIORITY_SWIFT_PRIORITY_LEVEL = mappedPriorities;
        URL_SERVICE_NAME_PROVIDER = new UrlServiceNameProvider();
        NETWORK_RETRY_SET = new HashSet();
        NETWORK_RETRY_SET.addAll(Retryability.SAFE_RETRYABLE_NETWORK_EXCEPTIONS);
    }

    public ATVRequestBuilder(HttpRequestBuilder<T> httpRequestBuilder, DeviceProperties deviceProperties, Identity identity, BearerTokenCache bearerTokenCache, HttpRequestConfig httpRequestConfig, TerminatorUrlRepository terminatorUrlRepository, ServiceDebugConfig serviceDebugConfig, ServiceSessionManager serviceSessionManager, MetricEventListener.ServiceNameProvider serviceNameProvider, Localization localization, LocalizationConfig localizationConfig, LocationCoordinator locationCoordinator) {
        Preconditions.checkNotNull(httpRequestBuilder, "httpRequestBuilder");
        this.mHttpRequestBuilder = httpRequestBuilder;
        Preconditions.checkNotNull(deviceProperties, "deviceProperties");
        this.mDeviceProperties = deviceProperties;
        Preconditions.checkNotNull(identity, "identity");
        this.mIdentity = identity;
        Preconditions.checkNotNull(bearerTokenCache, "bearerTokenCache");
        this.mBearerTokenCache = bearerTokenCache;
        Preconditions.checkNotNull(httpRequestConfig, "httpRequestConfig");
        this.mHttpRequestConfig = httpRequestConfig;
        Preconditions.checkNotNull(terminatorUrlRepository, "terminatorUrlRepository");
        this.mTerminatorUrlRepository = terminatorUrlRepository;
        Preconditions.checkNotNull(serviceDebugConfig, "debugConfig");
        this.mServiceDebugConfig = serviceDebugConfig;
        Preconditions.checkNotNull(serviceSessionManager, "serviceSessionManager");
        this.mServiceSessionManager = serviceSessionManager;
        Preconditions.checkNotNull(serviceNameProvider, "serviceNameProvider");
        this.mServiceNameProvider = serviceNameProvider;
        Preconditions.checkNotNull(localization, "localization");
        this.mLocalization = localization;
        Preconditions.checkNotNull(localizationConfig, "localizationConfig");
        this.mLocalizationConfig = localizationConfig;
        Preconditions.checkNotNull(locationCoordinator, "locationCoordinator");
        this.mLocationCoordinator = locationCoordinator;
    }

    /**
     * Blocks, ignoring interrupts, until the shared service components finish initializing. It
     * then wires a builder from singletons and the URL-based service name provider.
     */
    public static <T> ATVRequestBuilder<T> newBuilder() {
        ServiceClientSharedComponents sharedComponents = ServiceClientSharedComponents.SingletonHolder.sInstance;
        sharedComponents.mInitializationLatch.waitOnInitializationUninterruptibly();
        return new ATVRequestBuilder<>(new HttpRequestBuilder<>(HttpRequestConfig.SingletonHolder.INSTANCE, MetricsDebugger.getInstance()), sharedComponents.mDeviceProperties, sharedComponents.mIdentity, sharedComponents.mTokenCache, HttpRequestConfig.SingletonHolder.INSTANCE, TerminatorUrlRepository.INSTANCE, ServiceDebugConfig.SingletonHolder.INSTANCE, sharedComponents.mServiceSessionManager, URL_SERVICE_NAME_PROVIDER, Localization.SingletonHolder.sInstance, LocalizationConfig.getInstance(), LocationCoordinator.SingletonHolder.sInstance);
    }

    public ATVRequestBuilder<T> setUrlParamMap(Map<String, String> map) {
        Preconditions.checkNotNull(map, "urlParamMap");
        // Merges into the existing map, so later keys overwrite earlier ones; build may still
        // overwrite keys such as format and deviceTypeID.
        this.mUrlParamMap.putAll(map);
        return this;
    }

    public ATVRequestBuilder<T> setAuthentication(TokenKey tokenKey) {
        this.mTokenKey = tokenKey;
        // A null tokenKey is allowed and reaches the interceptor as an absent key; calling this
        // method is what satisfies build's authentication check.
        this.mAuthInterceptor = new StandardOAuthHttpInterceptor(this.mBearerTokenCache, Optional.fromNullable(this.mTokenKey));
        return this;
    }

    public ATVRequestBuilder<T> setHttpMethod(Request.HttpMethod method) {
        Preconditions.checkNotNull(method, "method");
        this.mHttpRequestBuilder.mHttpMethod = method;
        return this;
    }

    public ATVRequestBuilder<T> setUrlPath(String urlPath) {
        Preconditions.checkNotNull(urlPath, "urlPath");
        this.mUrlPath = urlPath;
        return this;
    }

    /**
     * Mutates this builder's parameter and header maps and the wrapped HttpRequestBuilder in place
     * rather than working on copies.
     */
    public Request<T> build() throws RequestBuildException {
        if (!this.mShouldSuppressAtvUrlParams) {
            boolean isEdgeCachingEnabled = this.mSupportsEdgeCaching;
            // format is always forced to json, even if a caller set it, while version defaults to
            // 1 only when the caller gave none.
            this.mUrlParamMap.put("format", "json");
            if (!this.mUrlParamMap.containsKey("version")) {
                this.mUrlParamMap.put("version", "1");
            }

            if (this.mLocalizationConfig.mShouldAppendStringIds.getValue().booleanValue()) {
                this.mUrlParamMap.put("stringDebug", "true");
            }

            this.mUrlParamMap.put("deviceTypeID", this.mDeviceProperties.getDeviceTypeId());
            if (!isEdgeCachingEnabled) {
                // Example: SDK 30 and client version 5.0 produce fmw:30-app:5.0.
                this.mUrlParamMap.put("firmware", "fmw:" + Build.VERSION.SDK + "-app:" + this.mDeviceProperties.getATVClientVersion());
                this.mUrlParamMap.put("deviceId", this.mDeviceProperties.getDeviceId());
                if (this.mAppendLocaleInfo) {
                    this.mUrlParamMap.put("uxLocale", IETFUtils.toAmazonLocaleString(this.mLocalization.getCurrentApplicationLocale()));
                }

                // Each checkInitialized guards the reads that follow it; the locale and device
                // values below need those components to be ready.
                this.mLocalization.mInitializationLatch.checkInitialized();
                this.mUrlParamMap.put("osLocale", IETFUtils.toAmazonLocaleString(this.mLocalization.mSystemLocaleTracker.getDeviceOSLocale()));
                this.mDeviceProperties.mInitializationLatch.checkInitialized();
                this.mUrlParamMap.put("screenWidth", null);
                this.mDeviceProperties.mInitializationLatch.checkInitialized();
                this.mUrlParamMap.put("screenDensity", null);
                this.mDeviceProperties.mInitializationLatch.checkInitialized();
                this.mUrlParamMap.put("supportsPKMZ", String.valueOf(false));
                // The parameter name comes from config and its value is the app major version.
                if (this.mHttpRequestConfig.mEnableSoftwareVersionHeader.getValue().booleanValue()) {
                    this.mUrlParamMap.put(this.mHttpRequestConfig.mSoftwareVersionHeaderKey.getValue(), String.valueOf(this.mDeviceProperties.getAppMajorVersion()));
                }
            }
        }

        // Headers follow the edge-caching flag even when the URL parameter block above was
        // skipped.
        boolean isEdgeCachingEnabled = this.mSupportsEdgeCaching;
        // A caller-supplied Accept header is kept; otherwise JSON is requested.
        if (!this.mHeaders.containsKey("Accept")) {
            this.mHeaders.put("Accept", Optional.of("application/json"));
        }

        if (!isEdgeCachingEnabled) {
            if (this.mAppendLocaleInfo) {
                String acceptLanguage = IETFUtils.toAmazonLocaleString(this.mLocalization.getCurrentApplicationLocale());
                // An empty locale string adds no header, so any Accept-Language set by a caller
                // stays in place.
                if (!Strings.isNullOrEmpty(acceptLanguage)) {
                    this.mHeaders.put("Accept-Language", Optional.of(acceptLanguage));
                }
            } else {
                // With locale info off, the entry is set to absent, replacing any value a caller
                // put there.
                this.mHeaders.put("Accept-Language", Optional.absent());
            }

            String serviceSessionId = this.mServiceSessionManager.getSessionId();
            // A null session id means no session header is sent.
            if (serviceSessionId != null) {
                DLog.logf("SessionId: Adding sessionId %s to network call with path %s.", serviceSessionId, this.mUrlPath);
                this.mHeaders.put("x-atv-session-id", Optional.fromNullable(serviceSessionId));
            }

            Optional<Location> optionalLocation = this.mLocationCoordinator.getLastLocation();
            // Latitude and longitude headers are sent only when a last known location exists.
            if (optionalLocation.isPresent()) {
                Location lastLocation = optionalLocation.get();
                this.mHeaders.put("x-atv-latitude", Optional.of(String.valueOf(lastLocation.getLatitude())));
                this.mHeaders.put("x-atv-longitude", Optional.of(String.valueOf(lastLocation.getLongitude())));
            }

            this.mHeaders.put("User-Agent", Optional.of(HttpRequestBuilder.getDefaultUserAgent(this.mHttpRequestConfig)));
        }

        String service = this.mOverriddenEndpoint.isPresent() ? this.mOverriddenEndpoint.get() : this.mTerminatorUrlRepository.getTerminatorServiceCallUrl();
        Uri baseUrl = Uri.parse(service);
        // The path replaces any path already on the base URL, while its scheme and host are kept.
        Uri.Builder requestUrlBuilder = baseUrl.buildUpon().path(this.mUrlPath);
        Uri requestUri = requestUrlBuilder.build();
        Preconditions.checkNotNull(requestUri, "uri");
        this.mHttpRequestBuilder.mUri = requestUri;
        EventListener regionEventListener;
        EventListener remoteProfileRemovalEventListener;
        HttpInterceptor authInterceptor;
        // Edge-cached requests get no-op listeners and a null auth interceptor, and that null
        // interceptor still goes through the QA wrapper below.
        if (this.mSupportsEdgeCaching) {
            regionEventListener = EventListener.NO_OP_LISTENER;
            remoteProfileRemovalEventListener = regionEventListener;
            authInterceptor = null;
        } else {
            // Throws IllegalStateException unless setAuthentication ran. mTokenKey may still be
            // null, and it is wrapped in an already completed future for the default handlers.
            Preconditions.checkState(this.mAuthInterceptor != null, "Authentication method must be explicitly set for requests that are not edge-cached.");
            authInterceptor = this.mAuthInterceptor;
            regionEventListener = this.mWrongRegionHandler != null ? this.mWrongRegionHandler : new WrongRegionHandler(Futures.immediateFuture(this.mTokenKey));
            remoteProfileRemovalEventListener = this.mRemoteProfileRemovalHandler != null ? this.mRemoteProfileRemovalHandler : new RemoteProfileRemovalHandler(Futures.immediateFuture(this.mTokenKey));
        }

        QaModule_Dagger qaModule = QaComponentProvider.SingletonHolder.INSTANCE.mQaModule_dagger;
        HttpInterceptorWrapper interceptorWrapper = qaModule.provideHttpInterceptorWrapper();
        dagger.internal.Preconditions.checkNotNull(interceptorWrapper, "Cannot return null from a non-@Nullable @Provides method");
        // The QA module's wrapper is applied to the chosen auth interceptor, including the null
        // one from the edge-cached path.
        HttpInterceptor interceptor = interceptorWrapper.wrap(authInterceptor);
        Preconditions.checkNotNull(this.mHeaders, "headers");
        // Hands over the map objects themselves, so later changes to this builder's maps are
        // visible to the HTTP builder.
        this.mHttpRequestBuilder.mHeaders = this.mHeaders;
        Preconditions.checkNotNull(this.mUrlParamMap, "urlParamMap");
        this.mHttpRequestBuilder.mUrlParamMap = this.mUrlParamMap;
        // The metric, wrong-region and remote-profile-removal listeners are registered in this
        // order.
        this.mHttpRequestBuilder.addEventListener(new ATVMetricEventListener(this.mServiceNameProvider));
        this.mHttpRequestBuilder.addEventListener(regionEventListener);
        this.mHttpRequestBuilder.addEventListener(remoteProfileRemovalEventListener);
        Preconditions.checkNotNull(NETWORK_RETRY_SET, "retryableExceptions");
        // The HTTP builder receives the shared static set, while mRetryableExceptions goes to the
        // network retry policy below.
        this.mHttpRequestBuilder.mRetryableExceptions = NETWORK_RETRY_SET;
        this.mHttpRequestBuilder.mHttpInterceptor = interceptor;
        // Max attempts come from config, or 1 when retries are off; the duration limit always
        // comes from config.
        ATVResponseRetryPolicy responseRetryPolicy = new ATVResponseRetryPolicy(this.mShouldRetry ? this.mHttpRequestConfig.getMaxRequestRetryAttempts() : 1, this.mHttpRequestConfig.mMaxRequestRetryDuration.getValue().longValue());
        Preconditions.checkNotNull(responseRetryPolicy, "responseRetryPolicy");
        this.mHttpRequestBuilder.mResponseRetryPolicy = responseRetryPolicy;
        // Allows 3 attempts with retries on and 1 with them off, within the library's default time
        // limit, for exceptions in mRetryableExceptions.
        ATVNetworkRetryPolicy networkRetryPolicy = new ATVNetworkRetryPolicy(this.mShouldRetry ? 3 : 1, SimpleRetryPolicy.DEFAULT_RETRY_LIMIT_MILLIS, this.mRetryableExceptions);
        Preconditions.checkNotNull(networkRetryPolicy, "networkRetryPolicy");
        this.mHttpRequestBuilder.mNetworkRetryPolicy = networkRetryPolicy;
        HttpResponse.Handler<T> handler;
        // A null Optional is treated the same as an absent one.
        if (this.mResponseHandler != null && this.mResponseHandler.isPresent()) {
            handler = (HttpResponse.Handler)this.mResponseHandler.get();
        } else {
            // Throws NullPointerException in the constructor if no parser was set and no handler
            // was given.
            handler = new ATVRequestBuilder.ATVResponseHandler(this.mParser);
        }

        Preconditions.checkNotNull(handler, "responseHandler");
        this.mHttpRequestBuilder.mResponseHandler = handler;
        // This only clears the flag; when retries are on, the HTTP builder's own setting is left
        // untouched.
        if (!this.mShouldRetry) {
            this.mHttpRequestBuilder.mShouldRetry = false;
        }

        return this.mHttpRequestBuilder.build();
    }

    public static class ATVResponseHandler<T> implements HttpResponse.Handler<T> {
        public final Parser<T> mParser;

        public ATVResponseHandler(Parser<T> parser) {
            Preconditions.checkNotNull(parser, "parser == null");
            this.mParser = parser;
        }

        /**
         * Any status other than 200, other 2xx codes included, becomes an
         * ATVHttpStatusCodeException. It carries the body decoded with the charset from the
         * headers, or null when there is no body, plus the x-atv-error-type header.
         */
        public T process(HttpResponse<T> serviceResponse) throws Exception {
            int responseCode = serviceResponse.getResponseCode();
            String charset;
            if (responseCode != 200) {
                charset = null;
                if (serviceResponse.mBody != null) {
                    charset = new String(serviceResponse.mBody, CharsetUtils.getCharset(serviceResponse.mHeaders));
                }

                // Example: a 503 with response message Service Unavailable and no body yields the
                // message Invalid response: 503 Service Unavailable null.
                throw new ATVHttpStatusCodeException(String.format(Locale.US, "Invalid response: %s %s %s", responseCode, serviceResponse.mResponseMessage, charset), responseCode, charset, serviceResponse.mHeaders.get("x-atv-error-type"));
            } else {
                byte[] buffer = serviceResponse.mBody;
                // A 200 without a body fails with MissingResponseBodyException instead of reaching
                // the parser.
                if (buffer == null) {
                    throw new MissingResponseBodyException("No response body");
                } else {
                    // The parser gets the original request and the response headers along with the
                    // raw bytes.
                    return this.mParser.parse(serviceResponse.mRequest, serviceResponse.mHeaders, buffer);
                }
            }
        }
    }
}
