// Stand-in for the sign-in service API (MAP), which the tree lacks and which needs the on-device
// identity component and the sign-in service. Plain: keeps the accounts it registers, on this device.
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

/**
 * Tokens of registered accounts: the stand-in issues a random token per account and key and keeps it
 * until the account is deregistered or a refresh is forced. Cookies are the account's, made at
 * registration, for the domain asked.
 */
public class TokenManagement {
    static final String[] COOKIE_NAMES = {"session-id", "x-main", "at-main"};
    private static final String KEY_ALL_COOKIES = "com.amazon.identity.auth.device.api.cookiekeys.all";
    private static final String OPTION_FORCE_REFRESH =
            "com.amazon.identity.auth.device.api.TokenKeys.Options.ForceRefreshOAuthToken";
    private final MAPAccountManager mAccounts;

    public TokenManagement(Context context) {
        mAccounts = new MAPAccountManager(context);
    }

    public MAPFuture<Bundle> getToken(String account, String key, Bundle options, Callback callback) {
        if (!mAccounts.isAccountRegistered(account)) {
            return MAPFuture.error(callback, MAPAccountManager.RegistrationError.NO_ACCOUNT.value(),
                    "account not registered");
        }
        final String attribute = "token." + key;
        String token = mAccounts.attribute(account, attribute);
        if (token == null || (options != null && options.getBoolean(OPTION_FORCE_REFRESH))) {
            token = UUID.randomUUID().toString();
            mAccounts.putAttribute(account, attribute, token);
        }
        return MAPFuture.value(callback, CustomerAttributeStore.KEY_VALUE, token);
    }

    public MAPFuture<Bundle> getCookies(String account, String domain, Bundle options, Callback callback) {
        if (!mAccounts.isAccountRegistered(account)) {
            return MAPFuture.error(callback, MAPAccountManager.RegistrationError.NO_ACCOUNT.value(),
                    "account not registered");
        }
        final String[] cookies = new String[COOKIE_NAMES.length];
        for (int i = 0; i < cookies.length; i++) {
            cookies[i] = COOKIE_NAMES[i] + "=" + mAccounts.attribute(account, "cookie." + COOKIE_NAMES[i])
                    + "; Domain=." + domain + "; Path=/";
        }
        final Bundle result = new Bundle();
        result.putStringArray(KEY_ALL_COOKIES, cookies);
        final MAPFuture<Bundle> future = new MAPFuture<>(callback);
        future.onSuccess(result);
        return future;
    }
}
