package com.amazon.avod.playback.perf.config;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

/**
 * PlaybackPerfConfig is used to toggle playback performance instrumentation.
 */
public class PlaybackPerfConfig extends ServerConfigBase {

    /**
     * Singleton: Initialization-on-demand Holder.
     */
    public static final class SingletonHolder {
        /**
         * Built the first time INSTANCE is read. The JVM initializes this holder class lazily and
         * only once, so no locking is needed.
         */
        public static final PlaybackPerfConfig INSTANCE = new PlaybackPerfConfig();

        private SingletonHolder() { }
    }

    /**
     * Toggles playback performance instrumentation
     */
    public final ConfigurationValue<Boolean> mIsPlaybackPerfEnabled =
            newBooleanConfigValue("playback_isPerfEnabled",
                    /* Default */ false);

    private PlaybackPerfConfig() { }

}
