package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Provides Debugging configuration related service owned by Framework.
 * These config should be used for Debugging purposes only.
 */
public class ServiceDebugConfig extends ConfigBase{
    /**
     *  Singleton.
     */
    public static final class SingletonHolder {
        public static final ServiceDebugConfig INSTANCE = new ServiceDebugConfig();
        
        private SingletonHolder() { }
    }
    
    /**
     * Flag to control feature of saving/searching server response to/from disk.
     */
    public final ConfigurationValue<Boolean> mShouldWriteServerResponseToDisk;

    /**
     * Flag to control feature of saving/searching server response to/from disk (issue-level debugging).
     */
    public final ConfigurationValue<Boolean> mShouldWriteServerResponseToDiskUser;

    /**
     * Set of APIs supported for saving/loading server response to/from disk.
     */
    public Set<String> mSupportedDebugAPIs;

    /**
     * API specific server overrides, keyed by API name.
     */
    public ImmutableMap<String, ConfigurationValue<String>> mServerApiSpecificOverrides;

    /**
     * Specifies if API specific server overrides should be used.
     */
    public final ConfigurationValue<Boolean> mShouldUseServerApiSpecificOverride;

    /**
     * Specifies if API specific server overrides should be used (issue-level debugging).
     */
    public final ConfigurationValue<Boolean> mShouldUseServerApiSpecificOverrideUser;

    /**
     * Defines if the server response should be written to disk.
     * @return true if the response should be written to disk. False otherwise.
     */
    public boolean shouldWriteServerResponseToDisk() {
        // Either the SERVER flag or the INTERNAL user flag turns this on. Both default to false,
        // so it stays off unless one is set.
        return mShouldWriteServerResponseToDisk.getValue() || mShouldWriteServerResponseToDiskUser.getValue();
    }

    private ServiceDebugConfig() {
        super("ServiceDebugConfig");

        // These start empty and are not final, so they can be replaced after construction. Empty
        // means no debug APIs and no API-specific overrides.
        mSupportedDebugAPIs = ImmutableSet.of();
        mServerApiSpecificOverrides = ImmutableMap.of();
        mShouldWriteServerResponseToDisk = newBooleanConfigValue("shouldWriteServerResponseToDisk",
                false, ConfigType.SERVER);
        // The override values in mServerApiSpecificOverrides are consulted only when this flag or
        // its user counterpart is set.
        mShouldUseServerApiSpecificOverride = newBooleanConfigValue("shouldUseServerApiSpecificOverride",
                false, ConfigType.SERVER);
        mShouldWriteServerResponseToDiskUser = newBooleanConfigValue("shouldWriteServerResponseToDiskUser",
                false, ConfigType.INTERNAL);
        mShouldUseServerApiSpecificOverrideUser = newBooleanConfigValue("shouldUseServerApiSpecificOverride",
                false, ConfigType.INTERNAL);
    }

}
