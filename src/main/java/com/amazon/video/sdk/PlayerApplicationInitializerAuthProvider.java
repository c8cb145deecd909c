/*
 * Adapts the host app's AuthContext to the PlaybackAuthProvider the engine calls: header requests
 * are forwarded with the stored context and the caller's session context to
 * PlayerApplicationInitializer.getAuthHeaders, and no token key is ever offered.
 */
package com.amazon.video.sdk;

import com.amazon.avod.http.PlaybackAuthProvider;
import com.amazon.avod.http.internal.TokenKey;
import com.google.common.base.Preconditions;

import java.util.Map;

/**
 * Signs the engine's playback requests with the headers of the host app's {@link AuthContext}.
 */
public class PlayerApplicationInitializerAuthProvider implements PlaybackAuthProvider {
    private final AuthContext mAuthContext;

    public PlayerApplicationInitializerAuthProvider(final AuthContext authContext) {
        // Fails fast: a null context throws NullPointerException here, naming authContext, rather
        // than at the first request.
        mAuthContext = Preconditions.checkNotNull(authContext, "authContext");
    }

    @Override
    public Map<String, String> getHeaders(final Map<String, String> sessionContext) throws InvalidSessionContextException {
        return PlayerApplicationInitializer.getAuthHeaders(mAuthContext, sessionContext);
    }

    /**
     * The host app holds the user's tokens, so the SDK has no token key of its own.
     */
    @Override
    public TokenKey getTokenKeyForCurrentUser() {
        return null;
    }
}
