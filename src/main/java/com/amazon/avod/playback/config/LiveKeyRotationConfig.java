/*
 * Defines one remotely configurable limit for live key rotation restarts, in milliseconds, read
 * through the single instance that SingletonHolder creates lazily when first accessed.
 */
package com.amazon.avod.playback.config;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

/**
 * Live key rotation configuration support.
 */
public class LiveKeyRotationConfig extends ServerConfigBase {

    /**
     * The default of 7000L means a 7 second cap unless the config key supplies another value.
     */
    public final ConfigurationValue<Long> mMaxLiveKeyRotationRestartDelayMillis =
            newLongConfigValue("liveKeyRotation_maxLiveKeyRotationRestartDelayMillis", 7000L);

    private LiveKeyRotationConfig() {
    }
    
    /**
     * Provides singleton access to {@link LiveKeyRotationConfig}.
     */
    public static final class SingletonHolder {
        public static final LiveKeyRotationConfig INSTANCE = new LiveKeyRotationConfig();

        private SingletonHolder() {
        }
    }

}
