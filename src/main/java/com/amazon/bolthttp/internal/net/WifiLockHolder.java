package com.amazon.bolthttp.internal.net;

import android.net.wifi.WifiManager;

import com.amazon.bolthttp.BoltConfig;
import com.google.common.base.Preconditions;

/**
 * This class acquires and releases Wi-Fi locks.
 */
public final class WifiLockHolder {

    /**
     * Guards the lock count.
     */
    public final Object mLock = new Object();

    public final WifiManager.WifiLock mWifiLock;
    public final WifiManager mWifiManager;

    /**
     * Number of acquireLock calls not yet matched by releaseLock. It is only changed while holding
     * mLock, and zero means the Wi-Fi lock is not held.
     */
    public volatile int mLockCount = 0;


    /**
     * Create a Wi-Fi lock holder.
     *
     * @param config The Bolt runtime configuration.
     */
    public WifiLockHolder(final BoltConfig config) {
        super();

        Preconditions.checkNotNull(config, "config");
        mWifiManager = config.mWifiManager;
        if (mWifiManager != null) {
            // WIFI_MODE_FULL keeps the Wi-Fi radio active while held; the tag names the lock for
            // diagnostics.
            mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "BoltHttp.WifiLockHolder");
            // Without reference counting, one release() undoes any number of acquire() calls, so
            // mLockCount alone decides when the radio lock is taken and dropped.
            mWifiLock.setReferenceCounted(false);
        } else {
            // No Wi-Fi manager in the configuration, so acquireLock and releaseLock return at
            // once.
            mWifiLock = null;
        }
    }

    /**
     * Acquire a lock on the Wi-Fi radio for an HTTP/S dialog.
     */
    public void acquireLock() {
        // If we have no way of checking the Wi-Fi lock, then nothing to do.
        if (mWifiLock == null) {
            return;
        }

        // The zero test and the acquire happen under one lock, so two concurrent first callers
        // cannot both acquire or both skip.
        synchronized (mLock) {
            // Acquire the Wi-Fi lock on the first acquire call. The underlying lock is not
            // reference counted, so the count is kept here in mLockCount.
            if (mLockCount == 0) {
                mWifiLock.acquire();
            }

            ++mLockCount;
        }
    }

    /**
     * Release a lock on the Wi-Fi radio at the end of an HTTP/S dialog.
     */
    public void releaseLock() {
        // If we have no way of checking the Wi-Fi lock, then nothing to do.
        if (mWifiLock == null) {
            return;
        }

        synchronized (mLock) {
            // Release the Wi-Fi lock on the last release call. The underlying lock is not
            // reference counted, so the count is kept here in mLockCount.
            if (mLockCount > 0) {
                // Keeps the count at zero or above when release is called more often than acquire.
                --mLockCount;
            }
            // Example: two acquires then two releases. The first release leaves 1, and the second
            // reaches 0 and drops the lock.
            if (mLockCount == 0) {
                mWifiLock.release();
            }
        }
    }
}
