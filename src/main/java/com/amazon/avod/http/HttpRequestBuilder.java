/*
 * Collects request settings through fluent setters and public fields, then build() turns them into
 * a bolthttp Request. The URL is mUri plus URL-encoded query pairs and a raw parameter string.
 * Headers are a fixed flag, an optional Host header and then the caller's header map.
 * Response-level and network-level strategies are built from HttpRequestConfig values unless the
 * caller supplies policies. build() dereferences mUri, so setUri must be called first, and either
 * a parser or a response handler must be set. ResponseHandler parses status-200 bodies and turns
 * every other status into an HttpStatusCodeException, while LazyLoad caches the sanitized system
 * user agent.
 */
package com.amazon.avod.http;

import android.net.Uri;
import android.webkit.URLUtil;

import com.amazon.avod.core.MissingResponseBodyException;
import com.amazon.avod.perf.MetricsDebugger;
import com.amazon.avod.service.ResponseRetryPolicy;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.EventListener;
import com.amazon.bolthttp.HttpInterceptor;
import com.amazon.bolthttp.HttpResponse;
import com.amazon.bolthttp.NetworkStrategy;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.RequestStrategy;
import com.amazon.bolthttp.internal.HttpLogger;
import com.amazon.bolthttp.policy.impl.ExponentialBackoffPolicy;
import com.amazon.bolthttp.policy.impl.Retryability;
import com.amazon.bolthttp.policy.impl.SimpleRetryPolicy;
import com.amazon.bolthttp.policy.impl.SimpleTimeoutPolicy;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.Headers;
import okhttp3.MediaType;

public class HttpRequestBuilder<T> {
    /**
     * One shared formatter is installed on every built request.
     */
    public static final Request.LogOutputFormatter LOG_OUTPUT = new SanitizedLogOutput();
    public final HttpRequestConfig mHttpRequestConfig;
    /**
     * A present value sets the header; an absent value removes any header of that name already on
     * the request builder.
     */
    public Map<String, Optional<String>> mHeaders;
    /**
     * Appended to the query string as given, without URL encoding, after the encoded pairs from
     * mUrlParamMap.
     */
    public String mUrlParamString;
    public Map<String, String> mUrlParamMap;
    public Request.HttpMethod mHttpMethod;
    /**
     * When false, both default retry policies get a single attempt; policies the caller supplies
     * are used unchanged.
     */
    public boolean mShouldRetry = true;
    /**
     * Consulted only when build() creates the default network retry policy.
     */
    public Set<Class<? extends Exception>> mRetryableExceptions = Retryability.SAFE_RETRYABLE_NETWORK_EXCEPTIONS;
    public Parser<T> mParser;
    /**
     * Set by callers with their own retry policies or response handler; build() uses its defaults
     * for those left null.
     */
    public ResponseRetryPolicy mResponseRetryPolicy;
    public SimpleRetryPolicy mNetworkRetryPolicy;
    public HttpResponse.Handler<T> mResponseHandler;
    public final MetricsDebugger mMetricsDebugger;
    public HttpInterceptor mHttpInterceptor;
    public HttpLogger mHttpLogger;
    public Request.Body mRequestBody;
    public Uri mUri;
    public final Set<EventListener> mEventListeners;

    /**
     * Starts as a GET with empty immutable parameter and header maps; mUri and mParser stay null
     * until set.
     */
    public HttpRequestBuilder(final HttpRequestConfig config, final MetricsDebugger metricsDebugger) {
        this.mHttpRequestConfig = Preconditions.checkNotNull(config, "config");
        this.mMetricsDebugger = Preconditions.checkNotNull(metricsDebugger, "metricsDebugger");
        this.mHttpMethod = Request.HttpMethod.GET;
        mUrlParamMap = ImmutableMap.of();
        mHeaders = ImmutableMap.of();
        mEventListeners = new HashSet<EventListener>();
    }

    /**
     * Checks if the given user agent string contains a valid charset for a user agent (e.g. "Dalvik/1.0.0 (Linux; U; Android 1.0.0; Emu Build/PPPP)" is the default emu user agent)
     *
     * @param userAgent A possibly invalid user agent string
     * @return A safe user agent string with invalid characters removed, or the input itself if it's null or empty
     */
    public static String sanitizeUserAgent(final String userAgent) {
        // Null and empty input come back unchanged, so a null user agent stays null.
        if (Strings.isNullOrEmpty(userAgent)) {
            return userAgent;
        }
        final int length = userAgent.length();

        StringBuilder sb = new StringBuilder(userAgent.length());

        for (int index = 0; index < length; ++index) {
            final char character = userAgent.charAt(index);
            // Remove any char less than a space (aside from tab (0x09)) and any char greater than 126 (0x7e)
            if ((character > 0x1f || character == 0x09) && character < 0x7f) {
                sb.append(character);
            }
        }

        return sb.toString();
    }

    public Request<T> build() throws RequestBuildException {
        Request.Builder<T> requestBuilder = new Request.Builder<>(null);

        Preconditions.checkNotNull(mHttpMethod, "method");
        requestBuilder.mMethod = mHttpMethod;

        StringBuilder sb = new StringBuilder();
        sb.append(mUri.toString());

        StringBuilder urlParams = new StringBuilder();
        // The delimiter stays "?" until a pair has been encoded, so a dropped null pair does not
        // use up the "?".
        String delim = "?";
        boolean didAnyEncode = false;

        List<String> keyList = Lists.newArrayList(mUrlParamMap.keySet());
        // Sorting case-insensitively gives a stable query order; for example {b=2, A=1} becomes
        // "?A=1&b=2".
        Collections.sort(keyList, String.CASE_INSENSITIVE_ORDER);

        for (String key : keyList) {
            String param = mUrlParamMap.get(key);

            if (didAnyEncode) {
                delim = "&";
            }

            if (key != null && param != null) {
                try {
                    urlParams.append(delim).append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(param, "UTF-8"));
                    didAnyEncode = true;
                } catch (UnsupportedEncodingException uee) {
                    DLog.exceptionf(uee);
                }
            } else {
                DLog.warnf("Dropping pair (key: %s, val: %s) due to null value(s)", key, param);
            }
        }

        // The raw string follows "?" when no pair was encoded, else "&"; with no pairs and "x=1"
        // the URL ends in "?x=1".
        if (!Strings.isNullOrEmpty(mUrlParamString)) {
            if (didAnyEncode) {
                delim = "&";
            }
            urlParams.append(delim).append(mUrlParamString);
        }

        sb.append(urlParams.toString());
        String url = sb.toString();
        // URLUtil.isNetworkUrl accepts only http and https URLs; anything else becomes a checked
        // RequestBuildException.
        if (!URLUtil.isNetworkUrl(url)) {
            throw new RequestBuildException(new MalformedURLException("Url is malformed: " + url));
        }
        try {
            Preconditions.checkNotNull(url, "url");
            final URL parsedUrl = new URL(url);
            Preconditions.checkNotNull(parsedUrl, "url");
            requestBuilder.mUrl = parsedUrl;
        } catch (MalformedURLException e) {
            // A URL that passed the check above but still fails to parse surfaces as an unchecked
            // IllegalArgumentException.
            throw new IllegalArgumentException("malformed url: " + url);
        }
        requestBuilder.mBody = mRequestBody;
        // These fixed headers are set before the caller's map is applied, so an absent value in
        // mHeaders can remove them.
        requestBuilder.setHeader("x-gasc-enabled", "true");

        final String host = mUri.getHost();
        // Uses the host from mUri and skips the header when that host is null or empty.
        if (mHttpRequestConfig.mShouldUseHostHeader.getValue().booleanValue() && !Strings.isNullOrEmpty(host)) {
            requestBuilder.setHeader("Host", host);
        }

        for (Map.Entry<String, Optional<String>> entry : mHeaders.entrySet()) {
            Optional<String> value = entry.getValue();
            if (value.isPresent()) {
                requestBuilder.setHeader(entry.getKey(), value.get());
            } else {
                // An absent value removes the header
                final String key = entry.getKey();
                final Headers.Builder headersBuilder = requestBuilder.mHeadersBuilder;
                Preconditions.checkNotNull(key, "fieldName");
                headersBuilder.removeAll(key);
            }
        }

        // Configure request strategy according to caller-provided retry settings.
        final ResponseRetryPolicy retryPolicy = mResponseRetryPolicy != null ? mResponseRetryPolicy : new ResponseRetryPolicy(
                mShouldRetry ? mHttpRequestConfig.getMaxRequestRetryAttempts() : 1,
                mHttpRequestConfig.mMaxRequestRetryDuration.getValue().longValue());

        // Backoff uses the configured base interval and jitter (500 and 200 by the config
        // defaults) with a growth factor of 2.0.
        final long baseRetryIntervalMillis = mHttpRequestConfig.mBaseRequestRetryIntervalBackoff.getValue().longValue();
        final long retryJitterMillis = mHttpRequestConfig.mRequestRetryJitterBackoff.getValue().longValue();
        final ExponentialBackoffPolicy backoffPolicy = new ExponentialBackoffPolicy(
                baseRetryIntervalMillis, 2.0,
                retryJitterMillis);

        // With config defaults the default response policy gets 2 attempts over at most 30000 ms,
        // or 1 attempt when mShouldRetry is false.
        final RequestStrategy.Builder requestStrategyBuilder = RequestStrategy.builder();
        Preconditions.checkNotNull(retryPolicy, "retryPolicy");
        requestStrategyBuilder.mRetryPolicy = retryPolicy;
        Preconditions.checkNotNull(backoffPolicy, "backoffPolicy");
        requestStrategyBuilder.mBackoffPolicy = backoffPolicy;
        requestBuilder.mRequestStrategy = requestStrategyBuilder.build();

        // The default network policy allows 3 attempts when retrying is on and 1 otherwise,
        // retrying only exceptions in mRetryableExceptions.
        final SimpleRetryPolicy networkRetryPolicy = mNetworkRetryPolicy != null ? mNetworkRetryPolicy : new SimpleRetryPolicy(
                mShouldRetry ? 3 : 1,
                SimpleRetryPolicy.DEFAULT_RETRY_LIMIT_MILLIS,
                mRetryableExceptions);
        // By the config defaults these are 5000 ms for connectivity, 7000 ms to connect and 15000
        // ms for the socket.
        final SimpleTimeoutPolicy timeoutPolicy = new SimpleTimeoutPolicy(
                mHttpRequestConfig.mConnectivityTimeout.getValue().longValue(),
                mHttpRequestConfig.getConnectionTimeout(),
                mHttpRequestConfig.getSocketTimeout());

        final NetworkStrategy.Builder networkStrategyBuilder = new NetworkStrategy.Builder(null);
        Preconditions.checkNotNull(networkRetryPolicy, "retryPolicy");
        networkStrategyBuilder.mRetryPolicy = networkRetryPolicy;
        Preconditions.checkNotNull(timeoutPolicy, "timeoutPolicy");
        networkStrategyBuilder.mTimeoutPolicy = timeoutPolicy;
        requestBuilder.mNetworkStrategy = new NetworkStrategy(networkStrategyBuilder, null);

        // Without a caller's handler, a null mParser fails here, inside the ResponseHandler
        // constructor.
        final HttpResponse.Handler<T> responseHandler = mResponseHandler != null ? mResponseHandler
                : new ResponseHandler<>(this.mParser);
        Preconditions.checkNotNull(responseHandler, "responseHandler");
        requestBuilder.mResponseHandler = responseHandler;
        Preconditions.checkNotNull(LOG_OUTPUT, "logOutputFormatter");
        requestBuilder.mLogOutput = LOG_OUTPUT;
        // Caller listeners come from a HashSet, so their order is not the order they were added.
        for (EventListener listener : mEventListeners) {
            Preconditions.checkNotNull(listener, "listener");
            requestBuilder.mEventListenerList.add(listener);
        }
        Preconditions.checkNotNull(mMetricsDebugger, "listener");
        // The metrics debugger is added after the caller's listeners on every build.
        requestBuilder.mEventListenerList.add(mMetricsDebugger);

        requestBuilder.mHttpInterceptor = mHttpInterceptor;
        requestBuilder.mHttpLogger = mHttpLogger;

        return requestBuilder.build();
    }

    /**
     * Adding a listener that equals one already held has no effect, because the set keeps one
     * copy.
     */
    public HttpRequestBuilder<T> addEventListener(final EventListener listener) {
        mEventListeners.add(Preconditions.checkNotNull(listener, "listener"));
        return this;
    }

    /**
     * @return the system user agent, or the config's fallback when the system has none
     */
    public static String getDefaultUserAgent(final HttpRequestConfig config) {
        // DEFAULT_USER_AGENT is null only when the http.agent property is unset; then the
        // configured fallback string is returned.
        return Optional.fromNullable(LazyLoad.DEFAULT_USER_AGENT).or(config.mFallbackUserAgent.getValue());
    }

    public HttpRequestBuilder<T> setHeaders(final Map<String, Optional<String>> headers) {
        mHeaders = Preconditions.checkNotNull(headers, "headers");
        return this;
    }

    public HttpRequestBuilder<T> setHttpMethod(final Request.HttpMethod method) {
        mHttpMethod = Preconditions.checkNotNull(method, "method");
        return this;
    }

    public HttpRequestBuilder<T> setResponseParser(Parser<T> parser) {
        mParser = Preconditions.checkNotNull(parser, "parser");
        return this;
    }

    public HttpRequestBuilder<T> setUri(final Uri uri) {
        mUri = Preconditions.checkNotNull(uri, "uri");
        return this;
    }

    /**
     * The static initializer runs on first use of this class, so the system property is read once
     * and only when needed.
     */
    public static class LazyLoad {
        /** UA caching minimizes impact from System Property acquisition. */
        public static final String DEFAULT_USER_AGENT;
        /** Content type of the plain-text request bodies. */
        public static final MediaType STRING_MEDIA_TYPE;

        static {
            STRING_MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");
            final String userAgent = System.getProperty("http.agent");

            DEFAULT_USER_AGENT = HttpRequestBuilder.sanitizeUserAgent(userAgent);
        }
    }

    /**
     * Default handler used by build() when no custom handler is set; all parsing is delegated to
     * the given parser.
     */
    public static class ResponseHandler<T> implements HttpResponse.Handler<T> {
        public final Parser<T> mParser;

        public ResponseHandler(final Parser<T> parser) {
            Preconditions.checkNotNull(parser, "parser == null");
            mParser = parser;
        }

        @Override
        public T process(final HttpResponse<T> packet) throws Exception {
            final int responseCode = packet.getResponseCode();

            // Only exactly 200 is parsed; other 2xx codes such as 204 take the error branch and
            // throw.
            if (responseCode == 200) {
                final byte[] body = packet.mBody;
                // A 200 response without a body is reported as a MissingResponseBodyException
                // instead of passing null to the parser.
                if (body == null) {
                    throw new MissingResponseBodyException("No response body");
                }
                return mParser.parse(packet.mRequest, packet.mHeaders, body);

            } else {
                String responseBody = null;

                if (packet.mBody != null) {
                    // Decode with the charset from the Content-Type header, falling back to UTF-8
                    final String contentType = packet.mHeaders.get("Content-Type");
                    // For example, "application/json; charset=ISO-8859-1" decodes the body as
                    // ISO-8859-1, while a Content-Type without a charset leaves UTF-8.
                    String charsetName = "UTF-8";
                    if (contentType != null) {
                        final MediaType mediaType = MediaType.parse(contentType);
                        if (mediaType != null && mediaType.charset() != null) {
                            charsetName = mediaType.charset().name();
                        }
                    }
                    responseBody = new String(packet.mBody, charsetName);
                }

                // A null body prints as "null" in the message; the decoded body and the
                // x-atv-error-type header value are also passed to the exception.
                String exceptionMsg = String.format(Locale.US, "Invalid response: %s %s %s",
                        responseCode, packet.mResponseMessage, responseBody);
                String atvErrorType = packet.mHeaders.get("x-atv-error-type");

                throw new HttpStatusCodeException(exceptionMsg, responseCode, responseBody, atvErrorType);
            }
        }
    }

    /**
     * Formats request log lines through DLog.sanitize_avod_message on the URL and only notes
     * whether a body exists, never its contents.
     */
    public static class SanitizedLogOutput implements Request.LogOutputFormatter {

        private SanitizedLogOutput() {
        }

        @Override
        public String toString(final Request<?> request) {
            // Output looks like "<simple log string>[GET <sanitized url> w/ body]", with the
            // suffix left off when there is no body.
            final String bodyDesc = (request.mBody != null) ? " w/ body" : "";
            return String.format(Locale.US, "%s[%s %s%s]",
                    request.mSimpleLogString,
                    request.mMethod,
                    DLog.sanitize_avod_message(request.mUrl),
                    bodyDesc);
        }
    }
}
