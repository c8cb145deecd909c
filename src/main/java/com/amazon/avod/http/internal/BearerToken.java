/*
 * Holds an access-token string unchanged. It also answers whether a sign-in registration error is
 * ACTOR_NOT_ASSOCIATED, which counts only when the installed MAP version supports getting a token
 * for an actor.
 */
package com.amazon.avod.http.internal;

import com.amazon.avod.identity.internal.MAPVersion;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.google.common.collect.ImmutableSet;

public final class BearerToken {
    private final String mAccessToken;

    public BearerToken(final String accessToken) {
        mAccessToken = accessToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    static {
        final ImmutableSet.Builder<MAPAccountManager.RegistrationError> builder = ImmutableSet.builder();
        if (MAPVersion.SUPPORTS_GET_TOKEN_FOR_ACTOR.get()) {
            builder.add(MAPAccountManager.RegistrationError.ACTOR_NOT_ASSOCIATED);
        }
        builder.build();
    }

    /**
     * Checks for {@link MAPAccountManager.RegistrationError#ACTOR_NOT_ASSOCIATED} directly from the MAP SDK, when supported.
     */
    public static boolean isActorNotAssociatedError(final MAPAccountManager.RegistrationError registrationError) {
        // The version check comes first, so on versions without actor support the result is false
        // for any error, including null.
        return  MAPVersion.SUPPORTS_GET_TOKEN_FOR_ACTOR.get() 
                && registrationError == MAPAccountManager.RegistrationError.ACTOR_NOT_ASSOCIATED;
    }
}
