/*
 * Abstracts the signed-in users of the engine. The lookups return Guava Optionals that are absent
 * when there is no such user, but the default token-key helper returns null instead.
 * waitOnInitializationUninterruptibly lets a caller block until the identity is known.
 */
package com.amazon.avod.identity;

import com.amazon.avod.http.internal.TokenKey;
import com.google.common.base.Optional;

import java.util.Map;

/**
 * The engine's view of the signed-in users: who plays, who owns the device, and the session
 * context its playback and licence requests carry.
 */
public interface IdentityShim {
    /**
     * Blocks until the identity is known, ignoring interrupts.
     */
    void waitOnInitializationUninterruptibly();

    /**
     * @return the user currently playing, absent when nobody is signed in.
     */
    Optional<User> getCurrentUser();

    /**
     * @return the account id of the current user, absent when nobody is signed in.
     */
    Optional<String> getCurrentUserAccountId();

    /**
     * @return the primary user of the device, absent when the device has none.
     */
    Optional<User> getDevicePrimaryUser();

    /**
     * @param accountId the account id of a user registered on the device.
     * @return that user, absent when no registered user has the id.
     */
    Optional<User> getRegisteredUser(String accountId);

    /**
     * @return the token key of the current user's account, or null when no user is signed in.
     */
    default TokenKey getTokenKeyForCurrentProfile() {
        // Built only on getCurrentUser, so getCurrentUserAccountId is not consulted here.
        final Optional<User> user = getCurrentUser();
        // The key holds the user's account id with a null second argument. With nobody signed in
        // the result is null, not an absent Optional.
        return user.isPresent() ? new TokenKey(user.get().mAccountId, null) : null;
    }

    /**
     * @return whether the current user is a child profile.
     */
    boolean isChild();

    /**
     * @return the session context of the current user's playback requests.
     */
    Map<String, String> getPlaybackSessionContext();

    /**
     * @return the key of the session context entry that names the profile sharing licences, or
     *         null when licences are not shared between profiles.
     */
    String getSharedLicensesSessionContextKey();
}
