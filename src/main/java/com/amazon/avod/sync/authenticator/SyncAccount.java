/*
 * A process-wide singleton, built lazily by the holder class on the first getInstance call.
 * refreshAccount looks up the accounts of the type named in resources, adds one named Sync when it
 * is missing, and caches it. getAccount hands that cached account to any thread through a volatile
 * field.
 */
package com.amazon.avod.sync.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.amazon.avod.core.AppInitializationErrorCode;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.framework.R;
import com.google.common.base.Preconditions;

import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * The Android account that the framework's sync scheduling (periodic and requested syncs) runs under.
 */
public class SyncAccount {
    private static final String ACCOUNT_NAME = "Sync";

    private volatile Account mAccount;

    public static SyncAccount getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Creates the sync account unless it exists already.
     *
     * @throws InitializationException if the account manager refuses to add the account
     */
    public void refreshAccount(final Context context) throws InitializationException {
        Preconditions.checkNotNull(context, "context");
        final String accountType = context.getString(R.string.sync_account_type);
        final Account account = new Account(ACCOUNT_NAME, accountType);
        final AccountManager accountManager = AccountManager.get(context);
        // Account equality is by name and type, so contains finds an existing Sync account of this
        // type. addAccountExplicitly is tried only when that account is missing, and a false
        // result from it throws, leaving the earlier cached value, possibly null, in place.
        if (!Arrays.asList(accountManager.getAccountsByType(accountType)).contains(account)
                && !accountManager.addAccountExplicitly(account, null, null)) {
            throw new InitializationException(AppInitializationErrorCode.COULD_NOT_CREATE_SYNC_ACCOUNT,
                    "Could not add sync account of type " + accountType);
        }
        // Reached both when the account already existed and when it was just added, so calling
        // refreshAccount again does no harm and keeps the cached value current.
        mAccount = account;
    }

    /**
     * @return the sync account, or null until {@link #refreshAccount(Context)} has made it
     */
    @Nullable
    public Account getAccount() {
        return mAccount;
    }

    private static class Holder {
        /**
         * The JVM builds this on the first access to Holder, and the class-loading rules make that
         * happen only once.
         */
        static final SyncAccount INSTANCE = new SyncAccount();
    }
}
