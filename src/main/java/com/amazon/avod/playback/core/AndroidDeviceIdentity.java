/*
 * Reports app and device identity on Android from fields that are filled in elsewhere and stored
 * here. Every accessor first asks mInitializationLatch to confirm initialization before reading
 * any field, and waitOnInitialized lets callers block on the same latch until that is done.
 * Callers that might run before setup should therefore call waitOnInitialized first.
 */
package com.amazon.avod.playback.core;

import android.content.pm.PackageInfo;

import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.util.InitializationLatch;

/**
 * Android implementation of {@link DeviceIdentity}. Accessors require the instance to be initialized.
 */
public class AndroidDeviceIdentity implements DeviceIdentity {

    public boolean mIsThirdParty;
    public boolean mIsPositanoClient;

    public PackageInfo mPackageInfo;

    public String mClientVersionName;
    public String mDeviceId;
    public String mDeviceTypeId;

    /**
     * The latch is built around this instance, so its initialized state belongs to the singleton.
     */
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    private AndroidDeviceIdentity() {
    }

    public static class SingletonHolder {
        public static final AndroidDeviceIdentity INSTANCE = new AndroidDeviceIdentity();

        private SingletonHolder() {
        }
    }

    @Override
    public int getAppMajorVersion() {
        mInitializationLatch.checkInitialized();

        // Falls back to 1 when no package info is available
        return mPackageInfo == null ? 1 : mPackageInfo.versionCode;
    }

    @Override
    public String getAppPackageName() {
        mInitializationLatch.checkInitialized();

        // Unlike getAppMajorVersion, there is no fallback here, so mPackageInfo must be non-null
        // once initialized.
        return mPackageInfo.packageName;
    }

    @Override
    public String getAppVersionName() {
        mInitializationLatch.checkInitialized();

        return mClientVersionName;
    }

    @Override
    public String getDeviceId() {
        mInitializationLatch.checkInitialized();

        return mDeviceId;
    }

    @Override
    public String getDeviceTypeId() {
        mInitializationLatch.checkInitialized();

        return mDeviceTypeId;
    }

    @Override
    public boolean isAmazonDevice() {
        mInitializationLatch.checkInitialized();

        // True only when both flags are false; for example, a first-party Positano client returns
        // false. The latch is checked again inside isThirdParty.
        return !(isThirdParty() || mIsPositanoClient);
    }

    @Override
    public boolean isThirdParty() {
        mInitializationLatch.checkInitialized();

        return mIsThirdParty;
    }

    @Override
    public void waitOnInitialized() {
        // Waits on the same latch that the accessors check.
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }
}
