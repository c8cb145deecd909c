/*
 * Maps the two booleans, app in foreground and device active, to one of four constants and back.
 */
package com.amazon.avod.util;

/**
 * Whether the app is in the foreground and whether the device is interactive (screen on).
 */
public enum ApplicationVisibility {
    DEVICE_ACTIVE_IN_FOREGROUND(true, true),
    DEVICE_ACTIVE_IN_BACKGROUND(false, true),
    DEVICE_INACTIVE_IN_FOREGROUND(true, false),
    DEVICE_INACTIVE_IN_BACKGROUND(false, false);

    public final boolean mIsAppInForeground;
    public final boolean mIsDeviceActive;

    ApplicationVisibility(final boolean isAppInForeground, final boolean isDeviceActive) {
        mIsAppInForeground = isAppInForeground;
        mIsDeviceActive = isDeviceActive;
    }

    /**
     * Searches the four constants in declaration order. Because they cover every pair of booleans,
     * a match is always found; for example, (false, true) gives DEVICE_ACTIVE_IN_BACKGROUND.
     */
    public static ApplicationVisibility fromValues(final boolean isAppInForeground, final boolean isDeviceActive) {
        for (final ApplicationVisibility visibility : values()) {
            if (visibility.mIsAppInForeground == isAppInForeground && visibility.mIsDeviceActive == isDeviceActive) {
                return visibility;
            }
        }
        // This cannot be reached while all four combinations remain declared.
        throw new AssertionError();
    }
}
