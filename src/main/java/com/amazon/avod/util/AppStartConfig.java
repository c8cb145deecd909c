/*
 * Holds the app-start configuration values and a one-shot latch that start-up code can wait on
 * until a server config has been saved. Two boolean values share one key and differ only in
 * ConfigType; whichConfig picks between them by source.
 */
package com.amazon.avod.util;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import java.util.concurrent.CountDownLatch;

/**
 * What the media system waits for when the app starts.
 */
public class AppStartConfig extends ServerConfigBase {
    /**
     * Set by the start-up config persistence together with the first server config it saves.
     */
    public final ConfigurationValue<Boolean> mMadeSuccessfulServerConfigFetch =
            newBooleanConfigValue("madeSuccessfulServerConfigFetch", false);

    /**
     * Counted down once a server config fetch has been saved.
     */
    public final CountDownLatch mAwaitSuccessfulConfig = new CountDownLatch(1);

    /**
     * This uses the same key as the next value; only the SERVER or INTERNAL type sets them apart,
     * and both default to true.
     */
    public final ConfigurationValue<Boolean> mServerWaitForDeviceIdentity =
            newBooleanConfigValue("appStart_waitForDeviceIdentity", true, ConfigType.SERVER);
    public final ConfigurationValue<Boolean> mInternalWaitForDeviceIdentity =
            newBooleanConfigValue("appStart_waitForDeviceIdentity", true, ConfigType.INTERNAL);

    /**
     * @param isServer whether to read the server's switch or the local one
     * @return whether start-up waits for the device identity; both switches must be on for it to wait.
     */
    public ConfigurationValue<Boolean> whichConfig(final boolean isServer) {
        // Returns the value object itself rather than its Boolean, so the caller reads it at the
        // moment it needs it.
        return isServer ? mServerWaitForDeviceIdentity : mInternalWaitForDeviceIdentity;
    }

    /**
     * The instance is made when the holder is first used.
     */
    public static class SingletonHolder {
        /**
         * Class initialisation in the JVM runs this exactly once, even if several threads reach
         * the holder first at the same time.
         */
        public static final AppStartConfig INSTANCE = new AppStartConfig();
    }
}
