package com.amazon.imdb.tv.mobile.app.constants;

import android.content.Intent;
import android.os.Build;

/** IMDb Mobile App Attribute Constants */
public final class PlatformConstants {
    private PlatformConstants() {}

    public static final PlatformConstants INSTANCE = new PlatformConstants();
    /**
     * Read once, at class initialisation. String.valueOf turns a null release into the text
     * "null".
     */
    public static final String OS_VERSION = String.valueOf(Build.VERSION.RELEASE);

    /**
     * Answer to the launcher's capability request: this package publishes home-screen cards.
     */
    public static final Intent deviceCapabilityIntent = new Intent("com.amazon.device.CAPABILITIES")
            .putExtra("packageName", "com.amazon.imdb.tv.mobile.app")
            .putExtra("capabilities", new String[] {"HOME_SCREEN_CARDS"});
}
