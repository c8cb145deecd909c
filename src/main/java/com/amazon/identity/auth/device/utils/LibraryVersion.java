package com.amazon.identity.auth.device.utils;

/**
 * Utility class to check the library version.
 */
public final class LibraryVersion {

    private static final String TAG = "com.amazon.identity.auth.device.utils.f";

    public final String versionName;

    /**
     * The major version code of the library.
     */
    public final int majorVersion = 13;

    /**
     * The revision version of the library.
     */
    public final int revision = 50002;

    /**
     * The composite version of the major and revision version.
     */
    public final int versionCode;

    private static LibraryVersion instance;

    public LibraryVersion(final String versionName) {
        this.versionName = versionName;

        // Major version fills the ten-millions place: 13 * 10000000 + 50002 = 130050002. A
        // revision of 10000000 or more would carry into the major digits.
        this.versionCode = (this.majorVersion * 10000000) + this.revision;
    }

    /**
     * Synchronized so concurrent first calls share one lazily created instance.
     */
    public static synchronized LibraryVersion getInstance() {
        if (null != instance) {
            return instance;
        }

        instance = new LibraryVersion("MAPAndroidLib-1.3.19063.0");

        return instance;
    }

    public static String getVersionCode() {
        return String.valueOf(getInstance().versionCode);
    }

    /**
     * @return The library's version code and version name.
     */
    @Override
    public String toString() {
        return this.versionCode + " / " + this.versionName;
    }

}
