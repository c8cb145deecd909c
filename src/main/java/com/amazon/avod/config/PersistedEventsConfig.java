package com.amazon.avod.config;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

/**
 * <p>In order to support <strong>offline playback</strong>, we enable
 * <strong>Metric/ClickStream event persistence to the local file system so that they can be resent</strong> at a later date when
 * the network comes back online.
 *
 * <p>If the download or upload path encounters issues, it is possible to get into a state where event resending becomes
 * ineffective.
 *
 * <p>This config allows <strong>deprecating previously persisted events</strong> to restore general event upload.
 */
public class PersistedEventsConfig extends ServerConfigBase {
    /**
     * Assigned lazily by getInstance(); null until the first call.
     */
    public static PersistedEventsConfig INSTANCE; 

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized PersistedEventsConfig getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new PersistedEventsConfig();
        }
        
        return INSTANCE;
    }
    
    /**
     * Defaults to false, so previously persisted events are kept unless the server config turns
     * this on.
     */
    public final ConfigurationValue<Boolean> mDeprecateCorruptedPersistedEvents = 
            newBooleanConfigValue("events_deprecateCorruptedPersistedEvents", false);
}
