// Stand-in for the sign-in service API (MAP), which the tree lacks and which needs the on-device
// identity component and the sign-in service. Plain: keeps the accounts it registers, on this device.
package com.amazon.identity.auth.device.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.amazon.identity.auth.device.framework.IsolatedModeSwitcher;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Registers and deregisters accounts. With no sign-in service, registration (with or without UI)
 * makes a local account with a random id and its cookies. An app in isolated mode has accounts of its
 * own, apart from the shared (SSO) ones. {@link #getAccount()} is the account mapped to the app's
 * package, else the first account registered in the current mode. Accounts and their attributes are
 * kept in the app's preferences.
 */
public class MAPAccountManager {
    static final String KEY_ACCOUNT_ID = "com.amazon.dcp.sso.property.account.acctId";
    private static final String PREFS = "map_stand_in";
    private static final String KEY_ACCOUNTS = "accounts";
    private static final String KEY_PRIMARY = "primary";
    private final Context mContext;
    private final SharedPreferences mPrefs;

    public MAPAccountManager(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = prefs(context);
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The account mapped to the app's package, else the primary account; null when none is registered. */
    public String getAccount() {
        for (String account : mPrefs.getStringSet(key(KEY_ACCOUNTS), new HashSet<String>())) {
            if (mContext.getPackageName().equals(attribute(account, "mapping.package"))) {
                return account;
            }
        }
        return mPrefs.getString(key(KEY_PRIMARY), null);
    }

    public boolean isAccountRegistered(String account) {
        return account != null && mPrefs.getStringSet(key(KEY_ACCOUNTS), new HashSet<String>()).contains(account);
    }

    /** The key of the current mode's accounts: an app in isolated mode keeps its own. */
    private String key(String key) {
        return IsolatedModeSwitcher.isAppInIsolatedMode(mContext) ? key + ".isolated" : key;
    }

    public MAPFuture<Bundle> registerAccountWithUI(Activity activity, SigninOption option, Bundle options,
            Callback callback) {
        return register(callback, options);
    }

    public MAPFuture<Bundle> registerAccount(RegistrationType type, Bundle options, Callback callback) {
        return register(callback, options);
    }

    /**
     * The country of residence given in the options ({@code account_cor}) is kept as the account's COR;
     * the account's cookies are made with random values.
     */
    private synchronized MAPFuture<Bundle> register(Callback callback, Bundle options) {
        final String account = UUID.randomUUID().toString();
        final Set<String> accounts = new HashSet<>(mPrefs.getStringSet(key(KEY_ACCOUNTS), new HashSet<String>()));
        accounts.add(account);
        final SharedPreferences.Editor editor = mPrefs.edit().putStringSet(key(KEY_ACCOUNTS), accounts);
        if (mPrefs.getString(key(KEY_PRIMARY), null) == null) {
            editor.putString(key(KEY_PRIMARY), account);
        }
        for (String cookie : TokenManagement.COOKIE_NAMES) {
            editor.putString(attributeKey(account, "cookie." + cookie), UUID.randomUUID().toString());
        }
        if (options != null && options.getString("account_cor") != null) {
            editor.putString(attributeKey(account, "COR"), options.getString("account_cor"));
        }
        editor.commit();
        return MAPFuture.value(callback, KEY_ACCOUNT_ID, account);
    }

    public synchronized MAPFuture<Bundle> deregisterAccount(String account, Callback callback) {
        if (!isAccountRegistered(account)) {
            return MAPFuture.error(callback, RegistrationError.ALREADY_DEREGISTERED.value(), "account not registered");
        }
        final Set<String> accounts = new HashSet<>(mPrefs.getStringSet(key(KEY_ACCOUNTS), new HashSet<String>()));
        accounts.remove(account);
        final SharedPreferences.Editor editor = mPrefs.edit().putStringSet(key(KEY_ACCOUNTS), accounts);
        for (String key : mPrefs.getAll().keySet()) {
            if (key.startsWith(attributeKey(account, ""))) {
                editor.remove(key);
            }
        }
        if (account.equals(mPrefs.getString(key(KEY_PRIMARY), null))) {
            editor.remove(key(KEY_PRIMARY));
        }
        editor.commit();
        return MAPFuture.value(callback, KEY_ACCOUNT_ID, account);
    }

    /** There is no service to recover an account with: always ends in an error. */
    public MAPFuture<Bundle> recoverAccount(Context context, Bundle recoveryContext, Bundle options, Callback callback) {
        return MAPFuture.error(callback, RegistrationError.UNRECOGNIZED.value(), "account recovery is not available");
    }

    String attribute(String account, String key) {
        return mPrefs.getString(attributeKey(account, key), null);
    }

    void putAttribute(String account, String key, String value) {
        mPrefs.edit().putString(attributeKey(account, key), value).commit();
    }

    private static String attributeKey(String account, String key) {
        return "attr." + account + "." + key;
    }

    /** Error codes of registration and deregistration (bundle key com.amazon.dcp.sso.ErrorCode). */
    public enum RegistrationError {
        UNRECOGNIZED(1),
        NETWORK_FAILURE(2),
        AUTHENTICATION_FAILED(3),
        ACCOUNT_ALREADY_EXISTS(4),
        CANCELED(5),
        DEVICE_NOT_REGISTERED(6),
        DEVICE_IS_DEREGISTERED(7),
        ALREADY_DEREGISTERED(8),
        DELEGATEE_ACCOUNT_ALREADY_DEREGISTERED(9),
        DEREGISTER_FAILED(10),
        NO_ACCOUNT(11),
        ACTOR_NOT_ASSOCIATED(12);

        private final int mValue;

        RegistrationError(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }

        public static RegistrationError fromValue(int value, RegistrationError fallback) {
            for (RegistrationError error : values()) {
                if (error.mValue == value) {
                    return error;
                }
            }
            return fallback;
        }
    }

    /** Options of the sign-in page. */
    public static final class AuthPortalActivityUIOptions {
        private AuthPortalActivityUIOptions() {
        }

        public enum ProgressBarState {
            SPINNER_MEDIUM
        }

        public enum ScreenPosition {
            CENTER_CENTER
        }
    }
}
