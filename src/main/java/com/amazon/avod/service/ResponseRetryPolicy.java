package com.amazon.avod.service;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.http.HttpStatusCodeException;
import com.amazon.bolthttp.policy.impl.SimpleRetryPolicy;
import com.google.common.collect.Sets;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;

/**
 * {@link ResponseRetryPolicy} is a piece of retry logic that customizes
 * {@link SimpleRetryPolicy} to identify Service exception that can't be
 * retried.
 */
public class ResponseRetryPolicy extends SimpleRetryPolicy {

    /**
     * Treat no failure as no retry condition.
     */
    public static final Set<Class<? extends Exception>> EMPTY_SET = new HashSet<>();

    /**
     * HTTP failure codes that must not be retried.
     */
    public static final Set<Integer> NON_RETRIABLE_HTTP_CODES = Sets.newHashSet(
        HttpURLConnection.HTTP_NOT_MODIFIED,    // HTTP 304
        HttpURLConnection.HTTP_BAD_REQUEST,
        HttpURLConnection.HTTP_NOT_FOUND,
        HttpURLConnection.HTTP_BAD_METHOD,
        HttpURLConnection.HTTP_NOT_ACCEPTABLE,
        HttpURLConnection.HTTP_CONFLICT,        // HTTP 409
        HttpURLConnection.HTTP_GONE,            // HTTP 410
        HttpURLConnection.HTTP_LENGTH_REQUIRED, // HTTP 411
        HttpURLConnection.HTTP_PRECON_FAILED,   // HTTP 412
        HttpURLConnection.HTTP_ENTITY_TOO_LARGE,
        HttpURLConnection.HTTP_REQ_TOO_LONG,    // HTTP 414
        HttpURLConnection.HTTP_UNSUPPORTED_TYPE,
        417,                                    // HTTP 417 Expectation Failed
        421,                                    // HTTP 421 Misdirected Request
        422,                                    // HTTP 422 Unprocessable Entity
        426,                                    // HTTP 426 Upgrade Required
        429,                                    // HTTP 429 Too Many Requests
        431,                                    // HTTP 431 Request Header Fields Too Large
        451);                                   // HTTP 451 Unavailable For Legal Reasons

    /**
     * Create a Retry policy with specified number of retries and delay between retries.
     */
    public ResponseRetryPolicy(final int maxRetries, final long delayBetweenRetries) {
        // The base gets an empty exception-class set; retry decisions come entirely from the
        // override below.
        super(maxRetries, delayBetweenRetries, EMPTY_SET);
    }

    @Override
    public boolean isRetryableException(final Exception exception) {
        // Exceptions of any other type default to not retryable.
        boolean retryableException = false;

        if (exception instanceof HttpStatusCodeException) {
            final HttpStatusCodeException httpException = (HttpStatusCodeException) exception;
            final int statusCode = httpException.getStatusCode();
            // Any status not listed is retried, including all 5xx codes and unlisted 4xx codes
            // such as 401 and 403, while 429 is listed and so never retried.
            retryableException = !NON_RETRIABLE_HTTP_CODES.contains(statusCode);
        } else if (exception instanceof AVODRemoteException) {
            // Remote errors are retried only when the error code is exactly "CDP.Authorization"; a
            // null code compares false and is not retried.
            retryableException = "CDP.Authorization".equals(((AVODRemoteException)exception).getErrorCode());
        }
        return retryableException;
    }
}
