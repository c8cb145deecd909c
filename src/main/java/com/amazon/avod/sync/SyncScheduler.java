package com.amazon.avod.sync;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.PeriodicSync;
import android.os.Bundle;

import com.amazon.avod.connectivity.ConnectionEventListener;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.sync.authenticator.SyncAccount;
import com.amazon.avod.util.ApplicationVisibility;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Comparator;
import java.util.concurrent.TimeUnit;

/**
 * Schedules periodic syncs with the Android sync framework based on the app visibility and the
 * current network connection.
 */
public class SyncScheduler extends ConnectionEventListener {

    /**
     * A comparator that will order sync components by their priority (by way of the components
     * numeric priority with highest values first)
     */
    private static final PriorityOrdering PRIORITY_ORDERING;

    /**
     * The authority the periodic syncs are registered under, the value of R.string.sync_authority
     * that RequestSyncService and RequestSyncJobService request syncs with.
     */
    private static final String SYNC_AUTHORITY = "com.amazon.imdb.tv.mobile.app.sync";

    static {
        PRIORITY_ORDERING = new PriorityOrdering();
    }

    public final SyncServiceConfig mSyncServiceConfig;
    private final SyncPolicyChecker mSyncPolicyChecker;
    public final ApplicationVisibilityTracker mApplicationVisibilityTracker;

    public final NetworkConnectionManager mNetworkConnectionManager;

    public final SyncAccount mSyncAccount;

    /**
     * Gates scheduling. The connection callbacks and requestSync wait on it, and
     * configurePeriodicSyncSchedule returns early until it reports initialized.
     */
    public final InitializationLatch mInitializationLatch;

    /**
     * Built once through Holder. NetworkConnectionManager, SyncServiceConfig, SyncAccount and
     * ApplicationVisibilityTracker must be available by then.
     */
    public SyncScheduler() {
        super();

        // Cache initialization , services, states, and policies used for scheduling syncs
        final NetworkConnectionManager networkConnectionManager = NetworkConnectionManager.getInstance();
        final SyncServiceConfig syncServiceConfig = SyncServiceConfig.SingletonHolder.INSTANCE;
        final SyncAccount syncAccount = SyncAccount.getInstance();
        final SyncPolicyChecker syncPolicyChecker = new SyncPolicyChecker();
        final ApplicationVisibilityTracker applicationVisibilityTracker = ApplicationVisibilityTracker.Holder.sInstance;

        mInitializationLatch = new InitializationLatch(this);
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mSyncServiceConfig = Preconditions.checkNotNull(syncServiceConfig, "syncServiceConfig");
        mSyncAccount = Preconditions.checkNotNull(syncAccount, "syncAccount");
        mSyncPolicyChecker = Preconditions.checkNotNull(syncPolicyChecker, "syncPolicyChecker");
        mApplicationVisibilityTracker = Preconditions.checkNotNull(applicationVisibilityTracker, "applicationVisibilityTracker");
    }

    /**
     * Holder idiom: the instance is created on the first call, and JVM class initialization makes
     * that creation thread-safe.
     */
    public static SyncScheduler getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * If the application is initialized and the required {@link Account} exists, then configure
     * the Android framework to launch the sync calls at a configured frequency based on whether or not
     * the app is currently visible.
     */
    public void configurePeriodicSyncSchedule() {
        // The trace is closed in the finally block, so it also ends on the early return.
        final TraceKey contextTraceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "SyncScheduler:configurePeriodicSyncSchedule");
        try {
            final Account account = mSyncAccount.getAccount();

            // If we are not initialized or have no account, the sync schedule is left untouched
            if (!mInitializationLatch.isInitialized() || account == null) {
                // Returning here leaves any existing periodic sync as it is.
                return;
            }

            final long syncFrequencySeconds;

            // If we are not in the foreground (process or screen being off), then we will adjust
            // the periodic background timer value to the value associated with the background context
            if (isAppBackgrounded()) {
                // With the defaults, the background period is 90 min, or 5400 s, and the
                // foreground period is 5 min, or 300 s.
                syncFrequencySeconds = TimeUnit.MINUTES.toSeconds(
                        mSyncServiceConfig.mSyncServiceBackgroundTimerMins.getValue());
            } else {
                syncFrequencySeconds = TimeUnit.MINUTES.toSeconds(
                        mSyncServiceConfig.mSyncServiceTimerMins.getValue());
            }

            scheduleNextPeriodicSync(syncFrequencySeconds, account);
        } finally {
            Profiler.endTrace(contextTraceKey);
        }
    }

    /**
     * Whether or not the app is currently in the background. An app is considered in the background
     * if its process is in a background state or the entire device is inactive.
     */
    public final boolean isAppBackgrounded() {
        final ApplicationVisibility applicationVisibility = mApplicationVisibilityTracker.getApplicationVisibility();
        // The app is backgrounded unless both flags are true. For example, the app in the
        // foreground with the device inactive counts as backgrounded.
        return !(applicationVisibility.mIsDeviceActive && applicationVisibility.mIsAppInForeground);
    }

    /*
     * NetworkConnectionManager callbacks
     */
    @Override
    public void onDisconnected() {
        // Ensure we are initialized prior to configuring
        mInitializationLatch.waitOnInitializationUninterruptibly();
        // Blocks the callback thread until initialization completes, then recomputes the frequency
        // and the enabled state for the new connection.
        configurePeriodicSyncSchedule();
    }

    @Override
    public void onWanConnected() {
        // Ensure we are initialized prior to configuring
        mInitializationLatch.waitOnInitializationUninterruptibly();
        // The same as onDisconnected, for a WAN connection.
        configurePeriodicSyncSchedule();
    }

    @Override
    public void onWifiConnected() {
        // Ensure we are initialized prior to configuring
        mInitializationLatch.waitOnInitializationUninterruptibly();
        // The same as onDisconnected, for a Wi-Fi connection.
        configurePeriodicSyncSchedule();
    }

    /**
     * Utility method that cleans all old periodic syncs and replaces them with a new periodic
     * sync job based on the next period and the current authority.
     */
    public final void scheduleNextPeriodicSync(final long syncFrequencySeconds, final Account account) {
        // Disable sync only while backgrounded on a connection that does not allow background sync
        boolean shouldEnableSync;

        // A connection type only blocks sync when its allow flag is false. With the defaults (WAN
        // off, Wi-Fi on), a backgrounded app on WAN gets sync disabled and one on Wi-Fi keeps it.
        final boolean backgroundWANSyncDisabled = !mSyncServiceConfig.mAllowBackgroundWANSync.getValue() && mNetworkConnectionManager.hasWANConnection();
        final boolean backgroundWifiSyncDisabled = !mSyncServiceConfig.mAllowBackgroundWifiSync.getValue() && mNetworkConnectionManager.hasWifiConnection();

        // In the foreground sync is always enabled, whatever the connection.
        shouldEnableSync = !((backgroundWANSyncDisabled || backgroundWifiSyncDisabled) && isAppBackgrounded());

        // Enable/Disable sync
        ContentResolver.setSyncAutomatically(account, SYNC_AUTHORITY, shouldEnableSync);

        // Calling addPeriodicSync again with the same account, authority and extras updates the
        // period rather than adding a second sync.
        if (shouldEnableSync) {
            DLog.logf("Sync Framework: Scheduling periodic sync at %s second frequency", syncFrequencySeconds);
            // Tag the periodic sync with its trigger
            final Bundle bundle = new Bundle();
            bundle.putString("sync_trigger", SyncTrigger.PERIODIC_SYNC.mName);

            ContentResolver.addPeriodicSync(account, SYNC_AUTHORITY, bundle, syncFrequencySeconds);
        } else {
            // When sync isn't being scheduled, we simply cancel all previous periodic syncs
            DLog.logf("Sync Framework: Cancelling periodic sync");
            // Removes every periodic sync registered for the account under this authority, not
            // only the one added above.
            for (final PeriodicSync sync : ContentResolver.getPeriodicSyncs(account, SYNC_AUTHORITY)) {
                ContentResolver.removePeriodicSync(sync.account, sync.authority, sync.extras);
            }
        }
    }

    /**
     * A comparator that will order sync components by their priority (by way of the components
     * numeric priority with highest values first)
     */
    @SuppressFBWarnings(value = "SE_COMPARATOR_SHOULD_BE_SERIALIZABLE",
            justification = "We currently don't need to serialize the static util comparator")
    public static class PriorityOrdering implements Comparator<SyncComponent> {

        @Override
        public int compare(final SyncComponent left, final SyncComponent right) {
            // The arguments are swapped so the highest numeric priority sorts first, e.g.
            // HIGHEST(2) before HIGH(1) before NORMAL(0).
            return right.getPriority().mNumericPriority.compareTo(left.getPriority().mNumericPriority);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public static class Holder {
        public static final SyncScheduler INSTANCE = new SyncScheduler();
    }
}
