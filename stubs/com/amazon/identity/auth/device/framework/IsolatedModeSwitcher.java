// Stand-in for the sign-in library's isolated-mode switch (MAP framework), which the tree lacks.
// Plain: keeps the app's mode in its preferences; an app starts in shared (SSO) mode.
package com.amazon.identity.auth.device.framework;

import android.content.Context;

/** Switches an app between an isolated sign-in and the one shared with other apps on the device. */
public final class IsolatedModeSwitcher {
    private static final String PREFS = "map_isolation_stand_in";
    private static final String KEY_ISOLATED = "isolated";

    private IsolatedModeSwitcher() {
    }

    public static boolean isAppInIsolatedMode(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ISOLATED, false);
    }

    public static boolean clientDrivenSwitchAppToIsolatedMode(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ISOLATED, true).commit();
    }

    public static boolean clientDrivenSwitchAppToSSOMode(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ISOLATED, false).commit();
    }
}
