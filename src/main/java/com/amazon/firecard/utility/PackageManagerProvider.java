package com.amazon.firecard.utility;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * This class helps with providing a PackageManager. This allows the package manager to be overridden.
 */
public class PackageManagerProvider {
    private static String TAG = FireLog.getTag(PackageManagerProvider.class);

    /**
     * This static override applies process-wide until cleared.
     */
    private static PackageManager overrideManager;

    /**
     * Clear the package manager override, if it was set.
     */
    public static void clearPackageManagerOverride() {
        overrideManager = null;
    }

    /**
     * Get the package manager for the app. Returns the override set, if available, else gets the default from the app context.
     * @param context the context for the Android application
     * @return Package manager to use
     */
    public static PackageManager getPackageManager(final Context context) {
        PackageManager packageManager = overrideManager != null
                ? overrideManager
                : context.getApplicationContext().getPackageManager();
        // Checking first avoids building the String.format message when debug logging is off.
        if (FireLog.isLoggable(TAG, FireLog.DEBUG)) {
            FireLog.d(TAG, String.format("Package manager is of type %s",
                      packageManager.getClass().getSimpleName()));
        }
        return packageManager;
    }

    /**
     * Override the package manager.
     * @param override the override you want to use
     */
    public static void overridePackageManager(final PackageManager override) {
        overrideManager = override;
    }
}
