/*
 * Answers every identity query with a fixed value. There is no waiting, one user of UNKNOWN role,
 * no account ids or registered users, and no child profile. The session context is empty and the
 * keys are null.
 */
package com.amazon.avod.playback.core;

import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.IdentityShim;
import com.amazon.avod.identity.User;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Identity of the player SDK: the host app signs its requests through its own auth context, so
 * the engine plays for one user with no account of its own, and the session context is empty.
 */
public class NoOpIdentityShim implements IdentityShim {
    /**
     * Returns at once, because nothing is loaded.
     */
    @Override
    public void waitOnInitializationUninterruptibly() {
    }

    @Override
    public Optional<User> getCurrentUser() {
        // Present rather than absent, so callers that need a current user still get one; a new
        // User is made on each call.
        return Optional.of(new User(User.Role.UNKNOWN, "", 0));
    }

    @Override
    public Optional<String> getCurrentUserAccountId() {
        return Optional.absent();
    }

    @Override
    public Optional<User> getDevicePrimaryUser() {
        return Optional.absent();
    }

    @Override
    public Optional<User> getRegisteredUser(final String accountId) {
        return Optional.absent();
    }

    @Override
    public boolean isChild() {
        return false;
    }

    @Override
    public Map<String, String> getPlaybackSessionContext() {
        return ImmutableMap.of();
    }

    /**
     * Null, not an empty string; callers must handle null.
     */
    @Override
    public String getSharedLicensesSessionContextKey() {
        return null;
    }

    @Override
    public TokenKey getTokenKeyForCurrentProfile() {
        // Also null; there is no token key for any profile.
        return null;
    }
}
