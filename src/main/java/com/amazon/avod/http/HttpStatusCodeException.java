package com.amazon.avod.http;

import com.amazon.avod.metrics.pmet.MetricParameterException;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exception for an HTTP response whose status code was rejected. Its reportable form carries only
 * the status code, never the message or body.
 */
public class HttpStatusCodeException extends Exception implements MetricParameterException {

    public final int mStatusCode;
    public final Supplier<JSONObject> mResponseBodyJson;
    public final String mErrorType;

    /**
     * Constructs this exception with the details of the HTTP response.
     *
     * @param message what was wrong with the HTTP response
     * @param statusCode the HTTP status code
     * @param responseBody the HTTP response body
     * @param errorType the service error type header of the response, or null
     */
    public HttpStatusCodeException(final String message, final int statusCode,
            final String responseBody, final String errorType) {
        super(message);
        mStatusCode = statusCode;
        mErrorType = errorType;
        // Defer JSON parsing until the parsed object is actually requested
        mResponseBodyJson = Suppliers.memoize(() -> {
            try {
                return new JSONObject(responseBody);
            } catch (final JSONException ex) {
                DLog.warnException(
                        "Failed to parse detailed exception for HTTP response with body:\n "
                                + responseBody,
                        ex);
                // A body that is not valid JSON makes the supplier return null, so callers of
                // mResponseBodyJson.get() must handle null. Because of memoize, the parse and the
                // warning happen at most once per exception.
                return null;
            }
        });
    }

    /**
     * Returns the HTTP status code.
     *
     * @return the HTTP status code
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public String toReportableString() {
        // For example, a status of 503 gives "HttpStatusCode-503".
        return Joiner.on("-").skipNulls().join("HttpStatusCode", Integer.toString(getStatusCode()));
    }
}
