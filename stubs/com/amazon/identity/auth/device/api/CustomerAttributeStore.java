// Stand-in for the sign-in service API (MAP), which the tree lacks and which needs the on-device
// identity component and the sign-in service. Plain: keeps the accounts it registers, on this device.
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

/** Attributes of registered accounts, as stored at registration. */
public final class CustomerAttributeStore {
    static final String KEY_VALUE = "value_key";
    private static CustomerAttributeStore sInstance;
    private final MAPAccountManager mAccounts;

    private CustomerAttributeStore(Context context) {
        mAccounts = new MAPAccountManager(context);
    }

    public static synchronized CustomerAttributeStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CustomerAttributeStore(context);
        }
        return sInstance;
    }

    public static String getValueOrAttributeDefault(Bundle bundle) {
        return bundle == null ? null : bundle.getString(KEY_VALUE);
    }

    public Bundle peekAttribute(String account, String key) {
        final Bundle result = new Bundle();
        result.putString(KEY_VALUE, mAccounts.attribute(account, key));
        return result;
    }

    public MAPFuture<Bundle> getAttribute(String account, String key, Callback callback) {
        if (!mAccounts.isAccountRegistered(account)) {
            return MAPFuture.error(callback, MAPAccountManager.RegistrationError.NO_ACCOUNT.value(),
                    "account not registered");
        }
        return MAPFuture.value(callback, KEY_VALUE, mAccounts.attribute(account, key));
    }
}
