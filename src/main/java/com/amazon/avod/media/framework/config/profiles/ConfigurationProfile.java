package com.amazon.avod.media.framework.config.profiles;

/**
 * Configuration profile abstraction that maps string keys to string values.
 * This interface class is agnostic of a profile's underlying storage mechanism.
 */
public interface ConfigurationProfile {

    /**
     * @return the name identifying the type of device this profile is related to.
     */
    String getDeviceProfileName();

    /**
     * @param key lookup key for cached configVariable
     * @return configVariable associated with the given key. Null if key does not exist
     * or does not have a mapping.
     */
    String getConfigValue(String key);

    /**
     * @param key lookup key for cached configVariable
     * @param value the value associated with the given key
     */
    void record(String key, String value);

    /**
     * @param key lookup key for a cached configVariable
     * @return whether a configVariable associated with the given key exists
     */
    boolean containsKey(String key);
}
