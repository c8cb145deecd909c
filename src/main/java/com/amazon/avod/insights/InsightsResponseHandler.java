/*
 * Accepts only HTTP 200, returning null. Any other code is mapped to an InsightsFailureType, whose
 * exception is thrown with the response message.
 */
package com.amazon.avod.insights;

import com.amazon.bolthttp.HttpResponse;

/**
 * Response handler that fails on any response code other than 200.
 */
public class InsightsResponseHandler implements HttpResponse.Handler {
    @Override
    public Object process(final HttpResponse httpResponse) throws Exception {
        final int responseCode = httpResponse.getResponseCode();
        if (responseCode == 200) {
            return null;
        }
        final InsightsFailureType failureType = InsightsFailureType.fromResponseCode(responseCode);
        throw failureType.newException(httpResponse.mResponseMessage, responseCode);
    }
}
