package com.amazon.avod.media.framework.platform.power;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;

import com.amazon.avod.media.framework.platform.Handlers;
import com.amazon.avod.util.DLog;

/**
 * Provides locks to keep the application alive against power saving.
 */
public class AndroidLockFactory implements PowerManagementLockFactory {
    /**
     * Returned when WifiManager is unavailable. Both methods do nothing, so callers never need a
     * null check.
     */
    public static final PowerManagementLock NOOP_POWER_LOCK = new PowerManagementLock() {
        @Override
        public void acquire() {
            // ignore
        }

        @Override
        public void release() {
            // ignore
        }
    };
    public final WifiManager mWifiManager;
    /**
     * All wifi lock changes are posted here, so they run on the UI thread in the order they were
     * requested.
     */
    public final Handler mUIHandler = Handlers.UIHandlerHolder.INSTANCE;

    /**
     * Constructs a new instance of {@link AndroidLockFactory}.
     */
    public AndroidLockFactory(final Context context) {
        final PowerManager powerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        // Looked up from the application context. A null result is handled in newWifiLock by
        // returning the no-op lock.
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Construct a new high performance wifi lock with the given name. Returns a no-op lock if the
     * WifiManager is unavailable.
     *
     * @param name
     *            the name for lock
     * @return A lock that can be acquired to keep the application alive against power saving
     */
    @Override
    public PowerManagementLock newWifiLock(final String name) {
        final PowerManagementLock wifiLockAdapter;
        if (mWifiManager != null) {
            // For example, the name "Player" becomes "Player_HighPerfMode". The same string is
            // used for logging in the adapter.
            final String nameOfLock = name + "_HighPerfMode";
            final WifiManager.WifiLock wifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, nameOfLock);
            wifiLockAdapter = new AndroidWifiLockAdapter(wifiLock, nameOfLock);
        } else {
            DLog.errorf("Couldn't get reference to WifiManager - returning no-op lock");
            wifiLockAdapter = NOOP_POWER_LOCK;
        }
        return wifiLockAdapter;
    }

    /**
     * Adapts a {@link WifiManager.WifiLock} to a {@link PowerManagementLock}. Acquiring and
     * releasing run on the UI handler, synchronized on the wifi lock.
     */
    public class AndroidWifiLockAdapter implements PowerManagementLock {
        public final WifiManager.WifiLock mWifiLock;
        public final String mName;

        /**
         * @param wifiLock
         *            wifi lock
         * @param name
         *            the lock's name
         */
        public AndroidWifiLockAdapter(final WifiManager.WifiLock wifiLock, final String name) {
            mWifiLock = wifiLock;
            mName = name;
        }

        @Override
        public void acquire() {
            // This is asynchronous: the lock is not held yet when this method returns.
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Makes the held-check and the acquire or release atomic against other code
                    // synchronizing on the same lock.
                    synchronized (mWifiLock) {
                        // Repeated acquires collapse into one hold, so a single release frees it.
                        if (!mWifiLock.isHeld()) {
                            DLog.logf("Acquiring wifi lock %s (%s)", mName, mWifiLock);
                            mWifiLock.acquire();
                        }
                    }
                }
            });
        }

        @Override
        public void release() {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mWifiLock) {
                        // Release is skipped when the lock is not held, so extra release calls do
                        // nothing.
                        if (mWifiLock.isHeld()) {
                            DLog.logf("Releasing wifi lock %s (%s)", mName, mWifiLock);
                            mWifiLock.release();
                        }
                    }
                }
            });
        }
    }
}
