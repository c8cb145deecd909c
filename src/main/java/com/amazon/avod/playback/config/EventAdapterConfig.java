package com.amazon.avod.playback.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * Config instance for event adapter
 */
public class EventAdapterConfig extends MediaConfigBase {
    
    /**
     * Both jitter flags default to false, so close player and static manifest end timestamps stay
     * unmodified unless the config sets them.
     */
    public final ConfigurationValue<Boolean> mShouldJitterClosePlayerSignal = newBooleanConfigValue(
                    "live_shouldJitterClosePlayerSignal",
                    false);
    
    public final ConfigurationValue<Boolean> mShouldJitterStaticManifestEnd = newBooleanConfigValue(
                    "live_shouldJitterStaticManifestEnd",
                    false);
    
    private EventAdapterConfig() {
    }
    
    /**
     * @return whether the close player signal timestamp should be modified with some jitter
     */
    public boolean shouldJitterClosePlayerSignal() {
        return mShouldJitterClosePlayerSignal.getValue();
    }
    
    /**
     * @return whether the static manifest end signal timestamp should be modified with some jitter
     */
    public boolean shouldJitterStaticManifestEnd() {
        return mShouldJitterStaticManifestEnd.getValue();
    }
    
    /**
     * The constructor is private, so this holder's INSTANCE is the only instance.
     */
    public static final class SingletonHolder {
        public static final EventAdapterConfig INSTANCE = new EventAdapterConfig(); 

        private SingletonHolder() {
        }
    }
    
}
