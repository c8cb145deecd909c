/*
 * Defines a configuration object named "aiv.CharonSyncConfig" with one boolean value,
 * charon_shouldForceStartUpSync, whose default is true and whose ConfigType is SERVER. A single
 * shared instance is reached through SingletonHolder.
 */
package com.amazon.avod.userdownload.sync;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;

import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.weblabs.ActiveWeblabs;

/**
 * Server configuration for Charon download sync.
 */
public class CharonSyncConfig extends ConfigBase {
    public CharonSyncConfig() {
        super("aiv.CharonSyncConfig");

        MobileWeblab weblab = ActiveWeblabs.CLIENT_SDK_WEBLABS_MAP.get("AV_ANDROID_CHARON_SYNC_INTEGRATION_198672");

        newBooleanConfigValue("charon_shouldForceStartUpSync", true, ConfigType.SERVER);
    }



    //========================================
    // Singleton Pattern
    //========================================

    public static class SingletonHolder {
        /**
         * The JVM builds this instance once, and only when SingletonHolder is first used, with the
         * class initialization making that thread-safe.
         */
        public static final CharonSyncConfig sInstance = new CharonSyncConfig();
    }
}
