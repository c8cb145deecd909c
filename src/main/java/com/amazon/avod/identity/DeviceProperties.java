package com.amazon.avod.identity;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;

import android.os.Build;

import com.amazon.avod.app.VersionProperties;
import com.amazon.avod.device.DeviceGroup;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.core.AndroidDeviceIdentity;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Joiner;

/**
 * The device properties class exposes various properties about the device.
 *
 */
public class DeviceProperties implements DeviceIdentity {
    public static final String[] BUILD_EXTRA_PROPERTIES = new String[] {
        Build.BOOTLOADER,
        Build.CPU_ABI,
        Build.CPU_ABI2,
        Build.FINGERPRINT,
        Build.HARDWARE,
        Build.HOST,
        Build.RADIO
    };
    public static final String OS_VERSION = Build.VERSION.RELEASE;
    public static final String MANUFACTURER = Build.MANUFACTURER;
    public static final String MODEL = Build.MODEL;
    public static final int API_LEVEL = Build.VERSION.SDK_INT;

    static {
        // Build fields that are null on a device are skipped rather than joined as "null".
        Joiner.on(", ").skipNulls().join(BUILD_EXTRA_PROPERTIES);
    }

    public static class SingletonHolder {
        /**
         * Created when the holder class is first loaded, on the first getInstance call; volatile
         * makes a replacement instance visible to every thread.
         */
        public static volatile DeviceProperties sInstance = new DeviceProperties();
    }

    /**
     * Access the singleton instance of {@link DeviceProperties}.
     *
     * @return The {@link DeviceProperties} singleton instance.
     */
    public static DeviceProperties getInstance() {
        return SingletonHolder.sInstance;
    }

    public final InitializationLatch mInitializationLatch;

    public DeviceProperties() {
        // Getters that call checkInitialized depend on this latch being released first.
        mInitializationLatch = new InitializationLatch(this);

        final DevicePropertiesConfig config = DevicePropertiesConfig.SingletonHolder.INSTANCE;
    }

    /**
     * Get the id representing this device.
     *
     * @return The device id.
     */
    @Override
    public String getDeviceId() {
        mInitializationLatch.checkInitialized();
        return AndroidDeviceIdentity.SingletonHolder.INSTANCE.getDeviceId();
    }

    /**
     * Is this an Amazon device?
     *
     * @return Whether this is an Amazon device or not.
     */
    @Override
    public boolean isAmazonDevice() {
        mInitializationLatch.checkInitialized();
        int rank = DeviceGroup.mDeviceGroupInt;
        // A device group of -1 means unset; reading it then throws IllegalStateException instead
        // of giving an answer.
        if (!(rank != -1)) {
            throw new IllegalStateException("mDeviceGroupInt is not set".toString());
        }
        // Groups 0, 1 and 2 count here, and 3 and 4 count in isThirdParty, so any other group is
        // neither.
        return rank == 1 || rank == 0 || rank == 2;
    }

    /**
     * Is this a Kids Edition device?
     *
     * @return Whether this is a Kids Edition device.
     */
    @Override
    public boolean isKidsEditionDevice() {
        mInitializationLatch.checkInitialized();
        return false;
    }

    /**
     * Is this Third Party device?
     *
     * @return Whether this is a third party device.
     */
    @Override
    @Deprecated
    public boolean isThirdParty() {
        // Unlike most getters here, this skips the initialization check and relies only on the
        // device group being set.
        int rank = DeviceGroup.mDeviceGroupInt;
        if (!(rank != -1)) {
            throw new IllegalStateException("mDeviceGroupInt is not set".toString());
        }
        return rank == 3 || rank == 4;
    }

    @Override
    public String getDeviceTypeId() {
        mInitializationLatch.checkInitialized();
        return AndroidDeviceIdentity.SingletonHolder.INSTANCE.getDeviceTypeId();
    }

    @Override
    public int getAppMajorVersion() {
        // No initialization check; the value comes straight from VersionProperties.
        return VersionProperties.SingletonHolder.INSTANCE.getVersionNumber();
    }

    @Override
    public String getAppPackageName() {
        mInitializationLatch.checkInitialized();
        return AndroidDeviceIdentity.SingletonHolder.INSTANCE.getAppPackageName();
    }

    /**
     * @return The ATV client version.
     */
    public String getATVClientVersion() {
        mInitializationLatch.checkInitialized();
        return AndroidDeviceIdentity.SingletonHolder.INSTANCE.getAppVersionName();
    }

    /**
     * @return The package version name.
     */
    @Override
    public String getAppVersionName() {
        // Same value as getATVClientVersion, so it also needs the latch initialized.
        return getATVClientVersion();
    }

    /**
     * @return The app major version followed by "1", as an integer.
     * For the major version alone, see {@link DeviceProperties#getAppMajorVersion()}.
     */
    public int getAppVersion() {
        // Appends the decimal digit 1: major version 42 gives 421. A major version above 214748364
        // makes parseInt throw NumberFormatException.
        return Integer.parseInt(getAppMajorVersion() + "1");
    }

    /**
     * @return the API level.
     */
    public int getApiLevel() {
        return API_LEVEL;
    }

    @Override
    public void waitOnInitialized() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    public static class DevicePropertiesConfig extends ConfigBase {
        public DevicePropertiesConfig() {
            // Keys are registered under this config name. Only drmIssuePersists is
            // server-controlled, defaulting to true; the ids default to null and the kids flag to
            // false.
            super("aiv.DevicePropertiesConfig");
            this.newStringConfigValue("deviceTypeId", null, ConfigType.INTERNAL);
            this.newStringConfigValue("deviceId", null, ConfigType.INTERNAL);
            this.newBooleanConfigValue("isKidsEditionTablet", false, ConfigType.INTERNAL);
            this.newBooleanConfigValue("drmIssuePersists", true, ConfigType.SERVER);
        }

        public static class SingletonHolder {
            /**
             * Built once, when the holder class loads, so these values are registered a single
             * time.
             */
            public static final DevicePropertiesConfig INSTANCE = new DevicePropertiesConfig();
        }
    }
}
