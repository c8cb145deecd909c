/*
 * Sends ad HTTP traffic through the shared ServiceClient singleton rather than opening connections
 * itself. Both abstract operations of AdHttpClient go through getResponse. For each call,
 * getResponse builds one request with a retry strategy, the configured user agent and a handler
 * that decodes the body as UTF-8. pingHttpServer discards the result, while processHttpRequest
 * returns the decoded text.
 */
package com.amazon.avod.ads.http;

import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.service.ResponseRetryPolicy;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.HttpResponse;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.RequestStrategy;
import com.amazon.bolthttp.Response;
import com.amazon.bolthttp.policy.impl.ConstantBackoffPolicy;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import java.net.URL;

/**
 * Wrapper class for Amazon BoltHttp Client.
 */
public class BoltHttpAdClient extends AdHttpClient {

    public final ServiceClient mServiceClient;

    public BoltHttpAdClient(final HttpParameters parameters) {
        super(parameters, new NoopCookieStore());
        this.mServiceClient = ServiceClient.SingletonHolder.sInstance;
    }

    public final <T> Response<T> getResponse(final URL url,
                               final int retries,
                               final int timeout)
            throws AdNetworkException {

        // The same timeout value feeds both the retry policy and the constant backoff policy,
        // widened to long for their constructors.
        final RequestStrategy strategy = RequestStrategy.builder()
                .setRetryPolicy(new ResponseRetryPolicy(retries, (long) timeout))
                .setBackoffPolicy(new ConstantBackoffPolicy((long) timeout))
                .build();

        // The handler decodes the body as UTF-8 text; processHttpRequest reads it as a String.
        final Request<T> request = new Request.Builder<T>(null)
                .setUrl(url)
                .setRequestStrategy(strategy)
                .setHeader("User-Agent", mParameters.mUserAgent)
                .setResponseHandler((HttpResponse<T> response) -> (T) new String(response.mBody, Charsets.UTF_8))
                .build();
        Response<T> response = mServiceClient.executeSync(request);
        // Any exception recorded on the response is logged and wrapped in AdNetworkException with
        // the original as its cause, which is the checked type that AdHttpClient callers handle.
        if (response.hasException()) {
            DLog.exceptionf(response.mException, "Encountered exception while contacting http server");
            throw new AdNetworkException("Encountered exception while contacting http server",
                    response.mException);
        }

        return response;
    }

    @Override
    public void pingHttpServer(final URL url,
                               final int retries,
                               final int timeout) throws AdNetworkException {
        getResponse(url, retries, timeout);
    }

    @Override
    public String processHttpRequest(final URL url,
                            final int retries,
                            final int timeout) throws AdNetworkException {
        // T is inferred as String here, which matches the handler's String body, so mValue is the
        // decoded response text.
        Response<String> response = getResponse(url, retries, timeout);
        return response.mValue;
    }
}
