package com.amazon.bolthttp;

import com.amazon.bolthttp.internal.HttpLogger;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * A representation of an HTTP request to be sent through {@link Bolt}.
 * <p>A request holds information about 'what' to request,
 * while separate strategies holding information about 'how' to request should
 * be created and referenced to keep concerns separated.
 * For example, a {@link NetworkStrategy} could be used for every request or
 * a specific request can be made more unique by adding headers
 * or changing methods or request body.
 *
 * <p>To create requests, use {@link Request.Builder}.
 *
 * @param <T> The type the response value should be converted to via a registered response handler.
 */
public class Request<T> {
    public final URL mUrl;
    public final HttpMethod mMethod;
    public final Headers mHeaders;
    public final Body mBody;
    public final HttpResponse.Handler<T> mResponseHandler;
    public final RequestStrategy mRequestStrategy;
    public final NetworkStrategy mNetworkStrategy;
    public final HttpInterceptor mHttpInterceptor;
    public final HttpLogger mHttpLogger;
    public final List<EventListener> mEventListenerList;

    public final String mSimpleLogString;
    public final String mFullLogString;
    public final String mRequestKey;

    /**
     * Copies the builder's state. The builder has already checked the URL and the handler before
     * calling this.
     */
    private Request(final Builder<T> builder) {
        mUrl = builder.mUrl;
        mMethod = builder.mMethod;
        // Headers are built here, so header changes made to the builder afterwards do not reach
        // this request.
        mHeaders = builder.mHeadersBuilder.build();
        mBody = builder.mBody;
        mResponseHandler = builder.mResponseHandler;

        mRequestStrategy = builder.mRequestStrategy;
        mNetworkStrategy = builder.mNetworkStrategy;
        mHttpInterceptor = builder.mHttpInterceptor;
        mHttpLogger = builder.mHttpLogger;
        // This is the builder's own list, not a copy, so listeners added to the builder after
        // build() also appear here.
        mEventListenerList = builder.mEventListenerList;

        // Must be set before the formatter runs below, because the default formatter reads it.
        // mFullLogString and mRequestKey are still null when the formatter sees this request.
        mSimpleLogString = "Request@" + Integer.toHexString(hashCode());
        final String fullLogString = builder.mLogOutput.toString(this);
        // A custom formatter that returns null makes construction fail with a
        // NullPointerException.
        Preconditions.checkNotNull(fullLogString, "LogOutputFormatter returned null string");
        mFullLogString = fullLogString;
        // The request is keyed by its URL.
        final String requestKey = mUrl.toString();
        Preconditions.checkNotNull(requestKey, "RequestKeyStrategy returned null string");
        mRequestKey = requestKey;
    }

    @Override
    public String toString() {
        // Returns the formatter output computed once at construction.
        return mFullLogString;
    }

    /**
     * Marks a strategy for deriving a key that is unique to a request and
     * does NOT change between network retries.
     */
    public interface KeyStrategy {
    }

    /**
     * An interface to support the bypassing of the default request toString
     * so that the content may be formatted appropriately.
     */
    public interface LogOutputFormatter {
        /**
         * @param request The Request to convert to a printable string.
         * @return A {@link String} which will be used when logging this request.
         */
        String toString(Request<?> request);
    }

    /**
     * Specifies the HTTP method type for the request.
     */
    public enum HttpMethod {
        GET, POST, HEAD, PUT, PATCH, DELETE;
    }

    /**
     * Represents the content of an HTTP request.
     * <p>A request body can be created via the static factory method {@link Request.Body#create}.
     */
    public abstract static class Body {
        /**
         * Create a request body with the given String.
         *
         * @param contentType The media type of the content.
         * @param content     The String to send as the body.
         * @return The body of the request.
         */
        public static Body create(final MediaType contentType, final String content) {
            // Both are required. A null fails here before any encoding is done.
            Preconditions.checkNotNull(contentType, "contentType");
            Preconditions.checkNotNull(content, "content");
            final MediaType charsetContentType;
            // With no charset, UTF-8 is appended and used for the encoding, so "text/plain"
            // becomes "text/plain; charset=utf-8". A given charset is kept and used as is.
            if (contentType.charset() == null) {
                charsetContentType = MediaType.parse(contentType.toString() + "; charset=utf-8");
            } else {
                charsetContentType = contentType;
            }
            return new ByteArrayBody(charsetContentType, content.getBytes(charsetContentType.charset()));
        }

        public abstract RequestBody toRequestBody() throws IOException;

        /**
         * Takes a Map of values and builds an OkHttp FormBody from the values.
         */
        public static class FormRequestBody extends Body {
            public final Map<String, String> mFormValues;

            public FormRequestBody(final Map<String, String> formValues) {
                // The map is kept by reference and its contents are read only when toRequestBody()
                // is called.
                mFormValues = formValues;
            }

            @Override
            public RequestBody toRequestBody() {
                final FormBody.Builder formBuilder = new FormBody.Builder();
                // Fields are added in the map's iteration order.
                for (final Map.Entry<String, String> stringStringEntry : mFormValues.entrySet()) {
                    formBuilder.add(stringStringEntry.getKey(), stringStringEntry.getValue());
                }
                return formBuilder.build();
            }
        }

        /**
         * Takes a byte array and media type to build an OkHttp RequestBody.
         */
        public static class ByteArrayBody extends Body {
            public final MediaType mMediaType;
            public final byte[] mBytes;

            public ByteArrayBody(final MediaType mediaType, final byte[] bytes) {
                mMediaType = mediaType;
                // The array is stored as given, so later writes to it change the bytes sent.
                mBytes = bytes;
            }

            @Override
            public RequestBody toRequestBody() {
                return RequestBody.create(mMediaType, mBytes);
            }
        }
    }

    /**
     * A builder for {@link Request}s.
     * <p>The builder requires a URL and a response handler before a {@link Request} can be built.
     *
     * @param <T> The type that should be returned by the request response.
     */
    public static class Builder<T> {
        public URL mUrl;
        /**
         * Defaults to GET, and the body stays null unless set.
         */
        public HttpMethod mMethod = HttpMethod.GET;
        public final Headers.Builder mHeadersBuilder = new Headers.Builder();
        public Body mBody;
        public HttpResponse.Handler<T> mResponseHandler;
        public RequestStrategy mRequestStrategy;
        public NetworkStrategy mNetworkStrategy;
        public HttpInterceptor mHttpInterceptor;
        public HttpLogger mHttpLogger;
        public final List<EventListener> mEventListenerList = new LinkedList<>();
        public LogOutputFormatter mLogOutput = DEFAULT_LOG_OUTPUT_FORMATTER;
        public KeyStrategy mKeyStrategy = DEFAULT_KEY_STRATEGY;

        public static final DefaultLogOutputFormatter DEFAULT_LOG_OUTPUT_FORMATTER = new DefaultLogOutputFormatter();
        public static final DefaultKeyStrategy DEFAULT_KEY_STRATEGY = new DefaultKeyStrategy();

        public Builder() {
        }

        /**
         * The argument is not read; callers pass null.
         */
        public Builder(final Void unused) {
        }

        public Builder<T> setUrl(final URL url) {
            mUrl = Preconditions.checkNotNull(url, "url");
            return this;
        }

        public Builder<T> setRequestStrategy(final RequestStrategy requestStrategy) {
            mRequestStrategy = requestStrategy;
            return this;
        }

        public Builder<T> setResponseHandler(final HttpResponse.Handler<T> responseHandler) {
            mResponseHandler = Preconditions.checkNotNull(responseHandler, "responseHandler");
            return this;
        }

        /**
         * Sets the HTTP field header with given {@code name} to given {@code value}.
         * If any headers currently exist with given header name, they will be removed first.
         *
         * @param name  The name of the header field. Must conform to rfc2616
         * @param value The value of the header field.
         * @return This builder.
         */
        public Builder<T> setHeader(final String name, final String value) {
            // set() replaces every existing value for the name rather than adding one more.
            mHeadersBuilder.set(Preconditions.checkNotNull(name, "fieldName"),
                    Preconditions.checkNotNull(value, "value")
            );
            return this;
        }

        /**
         * Create the request configured by this builder.
         *
         * @return a new instance of {@link Request}.
         * @throws IllegalStateException if the URL or the response handler is missing from the builder.
         */
        public Request<T> build() {
            // Only the URL and the handler are required. The strategies, interceptor and logger
            // may stay null.
            Preconditions.checkState(mUrl != null, "setUrl() never called");
            Preconditions.checkState(mResponseHandler != null, "setResponseHandler() never called");
            return new Request<>(this);
        }
    }

    public static class DefaultKeyStrategy implements KeyStrategy {
        private DefaultKeyStrategy() {}
    }

    public static class DefaultLogOutputFormatter implements LogOutputFormatter {
        private DefaultLogOutputFormatter() {}

        @Override
        public String toString(final Request<?> request) {
            // Example output: "Request@1f2e3d[POST <url> w/ body]". The body contents are never
            // printed.
            final String formattedBody = request.mBody != null ? " w/ body" : "";
            return String.format("%s[%s %s%s]",
                    request.mSimpleLogString,
                    request.mMethod,
                    request.mUrl,
                    formattedBody);
        }
    }
}
