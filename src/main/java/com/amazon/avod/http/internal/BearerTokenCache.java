package com.amazon.avod.http.internal;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

/**
 * The cache for bearer tokens.
 *
 */
public class BearerTokenCache {

    /**
     * Minimum time to live of an OAuth bearer token.
     */
    public static final long MINIMUM_OAUTH_TTL_MS = TimeUnit.MINUTES.toMillis(15);

    /**
     * A 10% margin on the minimum time to live.
     */
    public static final long OAUTH_TTL_MARGIN_OF_ERROR_MS = (long)(MINIMUM_OAUTH_TTL_MS * 0.1f);

    /**
     * <p>
     * Get a bearer token for a token key.
     * </p>
     *
     */
    public BearerToken getBearerTokenResponse(final TokenKey tokenKey) {
        // A null key throws NullPointerException before any trace is opened.
        Preconditions.checkNotNull(tokenKey, "tokenKey");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "BearerTokenCache:getBearerTokenResponse");
        try {
            throw null;
        } finally {
            Profiler.endTrace(traceKey);
        }
    }
}
