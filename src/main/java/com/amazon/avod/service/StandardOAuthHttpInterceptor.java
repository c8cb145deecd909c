/*
 * Subclass of OAuthAuthenticatingHttpInterceptor that adds no behaviour of its own. Its
 * constructor passes the token cache and the optional token key straight to the parent.
 */
package com.amazon.avod.service;

import com.amazon.avod.http.internal.BearerTokenCache;
import com.amazon.avod.http.internal.TokenKey;
import com.google.common.base.Optional;

/**
 * Legacy equivalent to the {@link OAuthAuthenticatingHttpInterceptor}.
 */
public class StandardOAuthHttpInterceptor extends OAuthAuthenticatingHttpInterceptor {

    public StandardOAuthHttpInterceptor(final BearerTokenCache bearerTokenCache, final Optional<TokenKey> tokenKeyOptional) {
        super(bearerTokenCache, tokenKeyOptional);
    }
}
