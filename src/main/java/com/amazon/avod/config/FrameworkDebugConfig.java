/*
 * Holds boolean debugging switches for the playback framework's network tooling, each as a SERVER
 * value paired with an INTERNAL value whose key ends in User, plus an internal flag for ADB
 * command logging. One instance is created lazily through SingletonHolder.INSTANCE, and every
 * value defaults to false.
 */
package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

/**
 * Generic configurations for use in debugging issues related to the playback framework.
 */
public class FrameworkDebugConfig extends ConfigBase {

    /**
     * Holder class used to instantiate {@link FrameworkDebugConfig} singleton.
     */
    public static final class SingletonHolder {
        /**
         * Created on first access to the holder class, which the JVM initializes once and
         * thread-safely.
         */
        public static final FrameworkDebugConfig INSTANCE = new FrameworkDebugConfig();

        private SingletonHolder() {
            // Intentionally left empty
        }
    }

    public final ConfigurationValue<Boolean> mNetworkCallDebuggingEnabled;
    public final ConfigurationValue<Boolean> mNetworkCallDebuggingEnabledUser;
    public final ConfigurationValue<Boolean> mNetworkDebuggingOverlayEnabled;
    public final ConfigurationValue<Boolean> mNetworkDebuggingOverlayEnabledUser;

    /**
     * Default constructor.
     */
    private FrameworkDebugConfig() {
        super("com.amazon.avod.config.annotate.PrefsEditorForDebugConfig");
        mNetworkCallDebuggingEnabled = newBooleanConfigValue("shouldShowNetworkOverlay", false, ConfigType.SERVER);
        // Each setting comes in two forms: a SERVER value and an INTERNAL value with a key ending
        // in User, both defaulting to false.
        mNetworkCallDebuggingEnabledUser = newBooleanConfigValue("shouldShowNetworkOverlayUser", false, ConfigType.INTERNAL);

        mNetworkDebuggingOverlayEnabled = newBooleanConfigValue("shouldShowNetworkOverlay", false, ConfigType.SERVER);
        mNetworkDebuggingOverlayEnabledUser = newBooleanConfigValue("shouldShowNetworkDebugOverlayUser", false, ConfigType.INTERNAL);

        newBooleanConfigValue("adbCommandLogEnabledUser", false, ConfigType.INTERNAL);
    }
}
