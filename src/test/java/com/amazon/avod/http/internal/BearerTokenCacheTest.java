/*
 * Checks that the bearer token cache returns an access token for an account registered through the
 * account manager, and throws MissingAuthTokenException for an account id that was never
 * registered.
 */
package com.amazon.avod.http.internal;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.amazon.avod.core.MissingAuthTokenException;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.RegistrationType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BearerTokenCacheTest {
    /** A signed-in account's token comes from the sign-in service; an account not signed in has none. */
    @Test
    public void tokenOfSignedInAccountOnly() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final MAPAccountManager accounts = new MAPAccountManager(context);
        // An anonymous registration signs an account in; get() blocks until it finishes, so the
        // cache can see the account.
        accounts.registerAccount(RegistrationType.ANONYMOUS, null, null).get();
        final BearerTokenCache cache = new BearerTokenCache(context);

        // The key is the registered account with a null second value; its response must carry a
        // non-null access token.
        assertNotNull(cache.getBearerTokenResponse(new TokenKey(accounts.getAccount(), null)).getAccessToken());
        try {
            // An id no account has; reaching fail means the cache returned a token for it.
            cache.getBearerTokenResponse(new TokenKey("not-signed-in", null));
            fail();
        } catch (final MissingAuthTokenException expected) {
        }
    }
}
