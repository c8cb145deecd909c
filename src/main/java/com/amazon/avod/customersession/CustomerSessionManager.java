/*
 * Decides when a customer session starts, continues or ends, driven by app visibility changes. On
 * each change it first starts or stops the heartbeat timer kept in HeartbeatManager, then calls
 * checkSessionStatus. checkSessionStatus creates a session when none exists and the app is in
 * foreground. It extends the current session while that session is on the same boot and within the
 * timeout, and otherwise hands it to restartCurrentSession to be reported and replaced. Within
 * this class, every access to mCustomerSession holds mSessionLock, and every change is persisted
 * through CustomerSessionConfig.
 */
package com.amazon.avod.customersession;

import android.annotation.SuppressLint;
import android.os.SystemClock;

import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.Watchdog;
import com.amazon.avod.util.ApplicationVisibility;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

/**
 * A session begins with a user opening the application or when the user is using the application
 * after a session timeout has elapsed.
 */
public class CustomerSessionManager implements ApplicationVisibilityTracker.ApplicationVisibilityListener {

    // Tracks whether the CustomerSessionManager has been initialized.
    public final InitializationLatch mInitializationLatch;

    /**
     * The active session, or null when there is none.
     */
    public CustomerSession mCustomerSession;

    public final CustomerSessionConfig mCustomerSessionConfig;

    // Holder for the lazily created singleton.
    @SuppressLint("StaticFieldLeak")
    public static class SingletonHolder {
        public static final CustomerSessionManager INSTANCE = new CustomerSessionManager();
    }

    /**
     * Java monitors are reentrant, so checkSessionStatus can call the other locked methods while
     * already holding this lock.
     */
    public final Object mSessionLock;

    public CustomerSessionManager() {
        mInitializationLatch = new InitializationLatch("CustomerSessionManager", Watchdog.SingletonHolder.INSTANCE);
        mCustomerSessionConfig = new CustomerSessionConfig();
        mSessionLock = new Object();
        ExecutorBuilder.newBuilderFor(this).build();
    }

    /**
     * Determines when a session begins. A session can begin when no other active session exists,
     * or an active session times out or comes from a previous device boot.
     */
    public void checkSessionStatus() {
        mInitializationLatch.checkInitialized();

        synchronized (mSessionLock) {
            // With no session, one is created and saved only while the app is in foreground. A
            // check from background leaves the field null.
            if (mCustomerSession == null) {
                final boolean appInForeground =
                        ApplicationVisibilityTracker.Holder.sInstance.getApplicationVisibility().mIsAppInForeground;

                if (appInForeground) {
                    mCustomerSession = new CustomerSession(null /* context */);
                    saveCurrentSession();
                }
                return;
            } else {
                final long now = SystemClock.elapsedRealtime();
                /*
                 * Keep the current session if it is still active.
                 */
                final long sessionTimeoutElapsedRealtime = mCustomerSession.mLastForegroundRealtime +
                        TimeUnit.MINUTES.toMillis(mCustomerSessionConfig.getSessionTimeoutMinutes());
                final boolean timeoutExpired = now - sessionTimeoutElapsedRealtime >= 0;
                // An active session on the same boot gets the current realtime as its next
                // foreground or background mark, which also updates its totals, and is saved.
                if (!isCurrentSessionFromPreviousDeviceBoot() && !timeoutExpired) {
                    if(ApplicationVisibilityTracker.Holder.sInstance.getApplicationVisibility().mIsAppInForeground) {
                        mCustomerSession.setLastForegroundRealtime(now);
                    } else {
                        mCustomerSession.setLastBackgroundRealtime(now);
                    }
                    saveCurrentSession();
                    return;
                } else {
                    // An expired session, or one from another boot, is reported and replaced.
                    restartCurrentSession();
                }
            }
        }
    }

    /**
     * Checks if the old session we've recovered is from a previous device boot.
     *
     * @return true if the current session is from a previous device boot, or false otherwise.
     */
    public final boolean isCurrentSessionFromPreviousDeviceBoot() {
        synchronized (mSessionLock) {
            Preconditions.checkState(mCustomerSession != null, "mCustomerSession is null");

            final long now = SystemClock.elapsedRealtime();

            // Boot counts of zero or less, including INITIAL_BOOT_COUNT, are treated as absent.
            final boolean sessionBootCountPresent = mCustomerSession.getSessionBootCount() > 0;
            final boolean currentSessionWithinTimeout;

            if (sessionBootCountPresent) {
                final boolean currentBootCountMatchesSessionBootCount =
                        mCustomerSession.getSessionBootCount() == CustomerSession.getCurrentBootCount(null);
                // With a stored boot count, the session counts as from another boot when the
                // current boot count differs from it.
                currentSessionWithinTimeout = !currentBootCountMatchesSessionBootCount;
            } else {
                // Without a stored boot count, it compares realtimes. A last foreground mark at or
                // after the current realtime means realtime has started over, which happens after
                // a reboot.
                currentSessionWithinTimeout = mCustomerSession.mLastForegroundRealtime >= now;
            }

            // Both halves depend on the same flag, so the result equals
            // currentSessionWithinTimeout whether or not a boot count is present.
            return sessionBootCountPresent && currentSessionWithinTimeout ||
                    !sessionBootCountPresent && currentSessionWithinTimeout;
        }
    }

    @Override
    public void onApplicationVisibilityChanged(final ApplicationVisibility oldVisibility,
                                               final ApplicationVisibility newVisibility) {
        // A background-to-foreground change starts the heartbeat. It cancels any earlier timer,
        // then runs HeartbeatTimerTask at once and again every HEARTBEAT_INTERVAL_MILLIS.
        if (newVisibility.mIsAppInForeground && !oldVisibility.mIsAppInForeground) {
            final HeartbeatManager heartbeatManager = HeartbeatManager.getInstance();
            Preconditions2.checkStateWeakly(!heartbeatManager.mIsHeartbeatRunning,
                    "Should not start heartbeat if it's already running");
            if (heartbeatManager.mHeartbeatTimer != null) {
                heartbeatManager.mHeartbeatTimer.cancel();
            }
            // A cancelled Timer cannot schedule new tasks, so a fresh one is created on each
            // start.
            heartbeatManager.mHeartbeatTimer = new Timer("SessionMetricsHeartbeatTimer");
            heartbeatManager.mHeartbeatTimer.scheduleAtFixedRate(new HeartbeatManager.HeartbeatTimerTask(), 0L,
                    HeartbeatManager.HEARTBEAT_INTERVAL_MILLIS);
            heartbeatManager.mIsHeartbeatRunning = true;
        } else if (!newVisibility.mIsAppInForeground) {
            // Any change that ends in background stops the heartbeat. A foreground-to-foreground
            // change leaves it running.
            final HeartbeatManager heartbeatManager = HeartbeatManager.getInstance();
            if (heartbeatManager.mHeartbeatTimer != null) {
                heartbeatManager.mHeartbeatTimer.cancel();
            }
            heartbeatManager.mIsHeartbeatRunning = false;
        }
        // Runs after every visibility change, so returning to foreground after the timeout starts
        // a new session.
        checkSessionStatus();
    }

    /**
     * End the current session.
     */
    public final void restartCurrentSession() {
        synchronized (mSessionLock) {
            if (mCustomerSession != null) {
                // The ending session is reported before it is dropped.
                CustomerSessionMetricsReporter.reportSession(mCustomerSession);
            }
            mCustomerSession = null;

            final boolean appInForeground =
                    ApplicationVisibilityTracker.Holder.sInstance.getApplicationVisibility().mIsAppInForeground;

            // A replacement is created only in foreground. In background the field stays null, so
            // the save below clears the stored session.
            if (appInForeground) {
                mCustomerSession = new CustomerSession(null /* context */);
            }
            saveCurrentSession();
        }
    }

    /**
     * Persists the current customer session; a null session clears the stored value.
     */
    public final void saveCurrentSession() {
        synchronized (mSessionLock) {
            // Holding the lock keeps the session from being swapped while it is being serialized.
            mCustomerSessionConfig.saveSessionToSharedPreferences(mCustomerSession);
        }
    }

}
