/*
 * Checks that scheduling a periodic sync for the app's sync account turns on automatic sync. It
 * also checks that exactly one periodic sync is registered under the authority taken from the
 * sync_authority string resource.
 */
package com.amazon.avod.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;

import com.amazon.avod.framework.R;
import com.amazon.avod.sync.authenticator.SyncAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The periodic sync is scheduled under the authority syncs are requested with. */
@RunWith(RobolectricTestRunner.class)
public class SyncSchedulerTest {
    @Test
    public void periodicSyncIsScheduledAndEnabledUnderTheSyncAuthority() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // The account is refreshed from the context first, so getAccount returns the account
        // passed to the scheduler.
        SyncAccount.getInstance().refreshAccount(context);
        final Account account = SyncAccount.getInstance().getAccount();

        // The value 300 is the period passed in; the test checks only that one periodic sync
        // exists, not its interval.
        new SyncScheduler().scheduleNextPeriodicSync(300L, account);

        final String authority = context.getString(R.string.sync_authority);
        assertTrue(ContentResolver.getSyncAutomatically(account, authority));
        // A count of 1 also shows that no second periodic sync was left under the same authority.
        assertEquals(1, ContentResolver.getPeriodicSyncs(account, authority).size());
    }
}
