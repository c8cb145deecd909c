package com.amazon.avod.media.service.prsv2;

import android.os.Build;

import com.amazon.avod.playback.capability.DeviceIdentity;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The Build values are captured once, when the class loads.
 */
public class ParamsCreatorUtils
{
    @Nonnull
    public static final String MANUFACTURER = Build.MANUFACTURER;
    @Nonnull
    public static final String MODEL = Build.MODEL;
    @Nonnull
    public static final String CHIPSET = Build.BOARD;
    @Nonnull
    public static final String FIRMWARE_VERSION = Build.FINGERPRINT;
    @Nonnull
    public static final String OS_VERSION = Build.VERSION.RELEASE;

    /**
     * Maps the device identity to one of the known device categories. If it does not match one of the 3 known
     * categories, the category is "Other".
     */
    public static String getDeviceCategory(@Nonnull final DeviceIdentity deviceIdentity)
    {
        Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");

        // Initialization must finish before the identity fields are read.
        deviceIdentity.waitOnInitialized();
        // The third-party check wins over any app version prefix. The prefix matches are
        // case-sensitive.
        return deviceIdentity.isThirdParty() ? "Phone"
                : (deviceIdentity.getAppVersionName().startsWith("FireTv") ? "Room"
                        : (deviceIdentity.getAppVersionName().startsWith("FireTablet") ? "Tablet" : "Other"));
    }
}
