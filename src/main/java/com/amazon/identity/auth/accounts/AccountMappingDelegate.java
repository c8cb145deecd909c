/*
 * Implements the account-mapping router over a context helper and an account mapping store. It
 * lists the mapping types to check for a package and profile, reads the session account from the
 * store, and sends all three intent-delivery methods through one broadcast call to
 * IntentBroadcaster. The package name and uid set given to those methods are not used.
 * Deregistration on account removal is passed to the store, and its result is logged.
 */
package com.amazon.identity.auth.accounts;

import android.content.Intent;
import android.os.Bundle;

import com.amazon.identity.auth.device.api.MultipleAccountManager;
import com.amazon.identity.auth.device.framework.ContextHelper;
import com.amazon.identity.auth.device.utils.AppLogger;
import com.amazon.identity.auth.device.utils.IntentBroadcaster;

import java.util.Set;

public class AccountMappingDelegate implements AccountMappingRouter {
    private static final String TAG = "com.amazon.identity.auth.accounts.u";
    private final ContextHelper appContext;
    private final AccountMappingStore mappingStore;

    public AccountMappingDelegate(ContextHelper context) {
        // Gets the store from AccountMappingStore.getInstance using the same context; the
        // two-argument constructor lets a caller supply a different store instead.
        this(context, AccountMappingStore.getInstance(context));
    }

    public AccountMappingDelegate(
            ContextHelper context,
            AccountMappingStore store) {
        this.appContext = context;
        this.mappingStore = store;
    }

    @Override
    public MultipleAccountManager.AccountMappingType[] getAccountMappingTypes(String packageName,
            int profileId) {
        // Builds a new four-element array on each call, in this order: session-package (made from
        // the context), the given package, session user, and primary user for the given profile.
        return new MultipleAccountManager.AccountMappingType[]{
                MultipleAccountManager.SessionPackageMappingType.createSessionPackageMappingInstance(
                        this.appContext),
                new MultipleAccountManager.PackageMappingType(
                        packageName),
                new MultipleAccountManager.SessionUserMappingType(),
                MultipleAccountManager.PrimaryUserMappingType.createPrimaryMappingForProfile(
                        profileId)
        };
    }

    @Override
    public String getSessionAccount() {
        // Asks the store with a session-user mapping and a primary-user mapping built without a
        // profile id, so the result does not depend on any profile.
        return this.mappingStore.getAccountForMapping(
                new MultipleAccountManager.SessionUserMappingType(),
                new MultipleAccountManager.PrimaryUserMappingType());
    }

    @Override
    public void sendBroadcastIntent(String packageName, Intent intent, String accountName) {
        // The package name is not used, and the last argument to the broadcaster is always null.
        IntentBroadcaster.sendBroadcast(this.appContext, intent, accountName, null);
    }

    @Override
    public void broadcastIntent(String packageName, Intent intent, String accountName) {
        sendBroadcastIntent(packageName, intent, accountName);
    }

    @Override
    public void sendIntentToPackages(String packageName,
            Set<Integer> packageUids,
            Intent intent,
            String accountName) {
        // The uid set is not used; the intent goes out through the same broadcast as
        // sendBroadcastIntent.
        sendBroadcastIntent(packageName, intent, accountName);
    }

    @Override
    public boolean deregisterAccountOnRemoval(String packageName) {
        // The store's boolean is logged at info level and returned unchanged.
        boolean wasRegistered = this.mappingStore.deregisterAllAccountsOnAccountRemoval(packageName);
        AppLogger.i(
                TAG,
                "deregisterAllAccountsOnAccountRemoval returns: " + String.valueOf(wasRegistered));
        return wasRegistered;
    }

    @Override
    public void onBundleReceived(Bundle result, Bundle authenticateData) {
    }

    @Override
    public void logNotSupported(Intent callback, String packageName) {
        // Only logs under this class's tag; the callback intent is never sent.
        AppLogger.logMethodNotSupported(TAG);
    }
}
