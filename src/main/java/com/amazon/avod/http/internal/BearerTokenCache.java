package com.amazon.avod.http.internal;

import android.content.Context;
import android.os.SystemClock;

import com.amazon.avod.core.MissingAuthTokenException;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.TokenManagement;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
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

    private final Map<TokenKey, BearerToken> mTokens = new ConcurrentHashMap<>();
    private final Map<TokenKey, Long> mFetchTimesMs = new ConcurrentHashMap<>();
    private final TokenManagement mTokenManagement;

    /**
     * @param context the context the sign-in service's token management is reached through.
     */
    public BearerTokenCache(final Context context) {
        mTokenManagement = new TokenManagement(Preconditions.checkNotNull(context, "context"));
    }

    /**
     * <p>
     * Get a bearer token for a token key.
     * </p>
     *
     */
    public BearerToken getBearerTokenResponse(final TokenKey tokenKey) throws MissingAuthTokenException {
        // A null key throws NullPointerException before any trace is opened.
        Preconditions.checkNotNull(tokenKey, "tokenKey");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "BearerTokenCache:getBearerTokenResponse");
        try {
            BearerToken token = mTokens.get(tokenKey);
            final Long fetchedAtMs = mFetchTimesMs.get(tokenKey);
            if (token == null || fetchedAtMs == null || SystemClock.elapsedRealtime() - fetchedAtMs
                    >= MINIMUM_OAUTH_TTL_MS - OAUTH_TTL_MARGIN_OF_ERROR_MS) {
                final long requestedAtMs = SystemClock.elapsedRealtime();
                token = fetchBearerToken(tokenKey);
                mTokens.put(tokenKey, token);
                mFetchTimesMs.put(tokenKey, requestedAtMs);
            }
            return token;
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Drops the cached token of the key, so the next request fetches a fresh one.
     */
    public void invalidateToken(final TokenKey tokenKey) {
        mTokens.remove(Preconditions.checkNotNull(tokenKey, "tokenKey"));
    }

    /**
     * Fetches the OAuth access token of the key's account from the sign-in service.
     */
    private BearerToken fetchBearerToken(final TokenKey tokenKey) throws MissingAuthTokenException {
        try {
            return new BearerToken(mTokenManagement.getToken(tokenKey.mAccountDirectedId,
                    "com.amazon.dcp.sso.token.oauth.amazon.access_token", null, null).get()
                    .getString("value_key"));
        } catch (final MAPCallbackErrorException | InterruptedException | ExecutionException e) {
            throw (MissingAuthTokenException) new MissingAuthTokenException().initCause(e);
        }
    }
}
