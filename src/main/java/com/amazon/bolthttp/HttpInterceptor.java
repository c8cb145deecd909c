package com.amazon.bolthttp;

import com.amazon.bolthttp.policy.NetworkContext;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URL;

import javax.annotation.Nonnull;

import okhttp3.Headers;

/**
 * An interface for an HTTP interceptor: it sees each network attempt just before it runs and may
 * change its headers.
 */
public interface HttpInterceptor
{
    /**
     * Called before each network attempt of a request.
     *
     * @param params the URL and headers of the attempt; set {@link Params#mHeaders} to change them
     * @param networkContext the context of the attempt (attempt count, last exception)
     * @throws IOException when the attempt can't go ahead
     */
    void beforeExecute(@Nonnull Params params, @Nonnull NetworkContext networkContext) throws IOException;

    /**
     * The parts of a request attempt an interceptor reads and changes.
     */
    class Params {
        public final URL mUrl;
        public Headers mHeaders;

        public Params(@Nonnull final URL url, @Nonnull final Headers headers) {
            mUrl = Preconditions.checkNotNull(url, "url");
            mHeaders = Preconditions.checkNotNull(headers, "headers");
        }
    }
}
