/*
 * Lets QA runs turn chosen download responses into failures. Static flags, which any code in the
 * process can set, pick whether manifest requests, fragment requests or both fail. Static codes
 * pick the HTTP status that the rewritten response reports.
 */
package com.amazon.avod.media.downloadservice.internal;

import com.google.common.base.Preconditions;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * QA interceptor for throttling the download request and simulate failed responses.
 */
public class QAHttpRequestThrottlingInterceptor implements Interceptor {
    /**
     * These status codes go into failed responses. They default to 200, so turning on a failure
     * flag without setting a code changes the message but still reports success.
     */
    public static int sManifestResponseStatusCode = 200;
    public static int sFragmentResponseStatusCode = 200;

    public static boolean sShouldFailManifestRequests = false;
    public static boolean sShouldFailFragmentRequests = false;

    @Override
    public Response intercept(final Chain chain) throws IOException {
        final Request originalRequest = chain.request();
        final String url = originalRequest.url().toString();

        // URLs containing .mpd or .ism count as manifests. A URL that matches both a manifest and
        // a fragment pattern takes the manifest path, because this check runs first.
        if (sShouldFailManifestRequests
                && (Preconditions.checkNotNull(url, "url").contains(".mpd")
                || url.contains(".ism"))) {
            return interceptWithFailure(chain, originalRequest, sManifestResponseStatusCode);
        }

        if (sShouldFailFragmentRequests
                && Preconditions.checkNotNull(url, "url").contains(".mp4")) {
            return interceptWithFailure(chain, originalRequest, sFragmentResponseStatusCode);
        }

        return chain.proceed(originalRequest);
    }

    /**
     * The real request still goes out. Only the status code and message are replaced. The body
     * bytes are read in full and copied into a new body, so try-with-resources can close the
     * original.
     */
    public final Response interceptWithFailure(final Chain chain, final Request request,
                                               final int failCode) throws IOException {
        Preconditions.checkNotNull(chain, "chain");
        Preconditions.checkNotNull(request, "request");

        final Response originalResponse = chain.proceed(request);
        try (final ResponseBody body = originalResponse.body()) {
            return new Response.Builder()
                    .request(request)
                    .protocol(originalResponse.protocol())
                    .message("QA interceptor modified this response!")
                    .code(failCode)
                    .body(ResponseBody.create(body.contentType(), body.bytes()))
                    .build();
        }
    }
}
