package com.amazon.imdb.tv.mobile.app.constants;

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
}
