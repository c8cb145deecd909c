package com.amazon.avod.service;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.http.HttpStatusCodeException;
import com.amazon.avod.http.internal.BearerTokenCache;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.HttpInterceptor;
import com.amazon.bolthttp.policy.NetworkContext;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import okhttp3.Headers;

/**
 * An {@link HttpInterceptor} that sets the OAuth Access Token in the Authorization header.
 */
public abstract class OAuthAuthenticatingHttpInterceptor implements HttpInterceptor {
    public final BearerTokenCache mBearerTokenCache;
    
    public final Optional<TokenKey> mTokenKey;
    /**
     * Holds the token sent on this instance's last request. It stays null until a token key is
     * present and a token has been fetched, so no invalidation can happen before that.
     */
    public String mOAuthToken;
    /**
     * Creates a new instance of the {@link OAuthAuthenticatingHttpInterceptor} object.
     *
     * @param tokenCache A {@link BearerTokenCache} instance for accessing the OAuth Access Token.
     * @param tokenKey The signal to include in the token request.
     */
    public OAuthAuthenticatingHttpInterceptor(
            @Nonnull final BearerTokenCache tokenCache, @Nonnull final Optional<TokenKey> tokenKey) {
        this.mBearerTokenCache = Preconditions.checkNotNull(tokenCache, "tokenCache");
        this.mTokenKey = Preconditions.checkNotNull(tokenKey, "tokenKey");
    }
    
    @Override
    public void beforeExecute(@Nonnull final Params params, @Nonnull final NetworkContext networkContext) throws IOException {
        Preconditions.checkNotNull(params, "params");
        Preconditions.checkNotNull(networkContext, "context");
        
        final Headers.Builder headersBuilder = params.mHeaders.newBuilder();
        
        // On a retry after a token was sent, a 401 or 403 status or a CDP.Authorization error code
        // marks the cached token as bad. It is invalidated so the lookup below fetches a fresh one
        // instead of resending the rejected token.
        if (mOAuthToken != null) {
            final Exception lastException = networkContext.mRequestContext.mLastException;
            if (lastException != null) {
                boolean isAuthFailure = false;
                if (lastException instanceof HttpStatusCodeException) {
                    final int statusCode = ((HttpStatusCodeException) lastException).getStatusCode();
                    if (statusCode == 401 || statusCode == 403) {
                        isAuthFailure = true;
                    }
                } else if (lastException instanceof AVODRemoteException) {
                    isAuthFailure = "CDP.Authorization".equals(((AVODRemoteException) lastException).getErrorCode());
                }
                
                //We've received a signal to invalidate the cache, and the token has a backing token key.
                if (isAuthFailure && mTokenKey.isPresent()) {
                    mBearerTokenCache.invalidateToken(mTokenKey.get());
                }
            }
        }
        
        //Report how many attempts preceded this one
        headersBuilder.set("x-retry-count", Integer.toString(networkContext.mRequestContext.getAttemptCount() - 1));
        
        //Retrieve the token from the cache, and set it in the header.
        if (mTokenKey.isPresent()) {
            mOAuthToken = mBearerTokenCache.getBearerTokenResponse(mTokenKey.get()).getAccessToken();
            
            headersBuilder.set("Authorization", "Bearer " + mOAuthToken);
        }
        
        final Headers headers = headersBuilder.build();
        Preconditions.checkNotNull(headers, "headers");
        // The rebuilt headers replace the request's headers, keeping everything copied from the
        // original builder.
        params.mHeaders = headers;
        
        DLog.devf("Using [%s] for request [%s]", mTokenKey.orNull(), params.mUrl);
    }
    
}
