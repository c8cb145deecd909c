package com.amazon.avod.sync;

import amazon.android.di.AppInitializationTracker;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.amazon.avod.core.InitializationException;
import com.amazon.avod.sync.authenticator.SyncAccount;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

/**
 * The main request sync request delegate
 */
public class RequestSyncDelegate {

    /**
     * Request sync
     * @param context main sync context
     * @param syncAuthority the sync source
     * @param bundle arguments for the sync
     */
    public static void requestSync(final Context context,
                                   final String syncAuthority,
                                   final Bundle bundle) {
        // All three arguments must be non-null. A null one throws NullPointerException before the
        // latch is waited on, so callers forwarding Intent extras must make sure extras exist.
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(syncAuthority, "authority");
        Preconditions.checkNotNull(bundle, "bundle");

        // Blocks until the scheduler's initialization latch opens, so the sync account is only
        // touched after SyncScheduler has initialized.
        final InitializationLatch initializationLatch = SyncScheduler.getInstance().mInitializationLatch;
        initializationLatch.waitOnInitializationUninterruptibly();

        // Create or refresh the backing Sync Account
        try {
            SyncAccount.getInstance().refreshAccount(context);
        } catch (InitializationException ie) {
            // On failure the error is logged and reported to the app initialization tracker, and
            // the method returns without requesting a sync.
            DLog.exceptionf(ie, "Exception when creating Sync Account");
            AppInitializationTracker.SingletonHolder.sInstance.notifyInitializationError(ie);
            return;
        }

        ContentResolver.requestSync(SyncAccount.getInstance().getAccount(), syncAuthority, bundle);
    }
}
