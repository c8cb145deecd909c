package com.amazon.bolthttp;

import okhttp3.Headers;

/**
 * Structure containing data read from an HTTP response.
 * <p>
 * An instance of this class will be passed to {@link Handler} instances upon HTTP response
 *
 */
public final class HttpResponse<T>
{

    public final Request<T> mRequest;

    public final int mResponseCode;

    public final String mResponseMessage;

    public final Headers mHeaders;

    public final byte[] mBody;

    /**
     * Headers are built once here, so later additions to the builder's header builder do not reach
     * this response. The body array is shared with the builder, not copied.
     */
    public HttpResponse(final Builder<T> b)
    {
        mRequest = b.mRequest;
        mResponseCode = b.mResponseCode;
        mResponseMessage = b.mResponseMessage;
        mHeaders = b.mHeadersBuilder.build();
        mBody = b.mBody;
    }

    /**
     * Gets the HTTP response code for this response.
     * <p>
     * e.g. 200, 300, 401, 500, etc.
     *
     * @return The HTTP response code for this response.
     */
    public int getResponseCode()
    {
        return mResponseCode;
    }

    public static class Builder<T>
    {
        public byte[] mBody;
        public Request<T> mRequest;
        public int mResponseCode;
        public String mResponseMessage;
        public final Headers.Builder mHeadersBuilder = new Headers.Builder();

        public Builder() {}
    }

    /**
     * Processes an {@link HttpResponse} into a result.
     */
    public interface Handler<T>
    {
        /**
         * May throw any Exception; the type parameter ties the result to the request's type.
         */
        T process(HttpResponse<T> response) throws Exception;
    }
}
