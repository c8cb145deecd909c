/*
 * Response retry policy that refuses to retry an ATVHttpStatusCodeException flagged as a removed
 * Prime Video profile or a wrong region. All other cases defer to the parent policy.
 */
package com.amazon.avod.service;

import com.amazon.avod.http.ATVHttpStatusCodeException;

public class ATVResponseRetryPolicy extends ResponseRetryPolicy {

    public ATVResponseRetryPolicy(final int maxRetries, final long baseWaitMillis) {
        super(maxRetries, baseWaitMillis);

    }

    @Override
    public boolean isRetryableException(final Exception exception) {

        if (exception instanceof ATVHttpStatusCodeException) {
            ATVHttpStatusCodeException atvException = (ATVHttpStatusCodeException) exception;
            boolean isProfileRemoved = atvException.isProfileRemovedFromPrimeVideo();
            boolean isWrongRegion = atvException.isWrongRegion();
            // Either flag alone is enough to stop retries. Status errors without either flag, and
            // all other exception types, fall through to the parent.
            if (isProfileRemoved || isWrongRegion) {
                return false;
            }
        }

        return super.isRetryableException(exception);
    }
}
