package com.amazon.avod.playbackclient.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

/**
 * Defines the set of configurable parameters used by hydra and related classes.
 */
public class HydraConfig extends ConfigBase {
    public final ConfigurationValue<Boolean> mIsHydraPlaybackEnabled;
    public final ConfigurationValue<Integer> mMaxPlayers;

    private HydraConfig() {
        super("aiv.HydraConfig");
        mIsHydraPlaybackEnabled = newBooleanConfigValue("playback_isHydraPlaybackEnabled", false, ConfigType.SERVER);
        mMaxPlayers = newIntConfigValue("playback_hydraMaxPlayers", 4, ConfigType.SERVER);
    }

    /**
     * @return The maximum numbers of Hydra to create.
     */
    public int getMaxPlayers() {
        // Reads the current server value on each call, so the limit can change between calls.
        return mMaxPlayers.getValue();
    }

    /** Used internally for lazy initialization */
    public static class SingletonHolder {
        /**
         * Created on the first access to SingletonHolder; JVM class initialization makes this
         * happen once and be visible to all threads.
         */
        public static final HydraConfig INSTANCE = new HydraConfig();

        private SingletonHolder() {}
    }
}
