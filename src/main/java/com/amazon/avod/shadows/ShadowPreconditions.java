package com.amazon.avod.shadows;

import android.os.SystemProperties;

public class ShadowPreconditions {
    private static final float DEFAULT_OS_VERSION = 1.0f;

    /**
     * @return the version of Fire OS that's on this device.
     */
    public static final float getFireOSVersion() {
        // The Android build property is read through SystemProperties, and null is passed as the
        // default for an unset key.
        final String versionString = SystemProperties.get("ro.build.version.fireos", null);
        if (versionString == null) {
            return DEFAULT_OS_VERSION;
        }
        // An unset property yields 1.0. A version of three or more parts, e.g. "5.3.1.0", keeps
        // its first two (5.3). A non-numeric value makes Float.valueOf throw NumberFormatException.
        final String[] versionParts = versionString.split("\\.");
        return Float.valueOf(versionParts.length > 2 ? versionParts[0] + "." + versionParts[1] : versionString);
    }
}
