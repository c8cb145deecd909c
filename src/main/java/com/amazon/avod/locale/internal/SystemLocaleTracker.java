/*
 * Reads the OS locale through Resources.getSystem, which reflects the system configuration rather
 * than the app's own. The holder field is volatile and not final, so the instance can be replaced.
 */
package com.amazon.avod.locale.internal;

import android.content.res.Resources;

import java.util.Locale;

/**
 * Tracks the locale the device OS is set to, which a locale chosen in the application does not
 * change.
 */
public class SystemLocaleTracker {

    public static class SingletonHolder {
        public static volatile SystemLocaleTracker sInstance = new SystemLocaleTracker();
    }

    /**
     * @return the first locale of the system configuration.
     */
    public Locale getDeviceOSLocale() {
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }
}
