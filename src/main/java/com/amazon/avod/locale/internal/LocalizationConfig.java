/*
 * A single config object under the aiv.localization namespace, reached through getInstance and
 * holding one internal flag. The holder class creates it the first time it is used.
 */
package com.amazon.avod.locale.internal;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

/**
 * Configuration of the localized strings the services return.
 */
public class LocalizationConfig extends ConfigBase {

    public static final class SingletonHolder {
        public static final LocalizationConfig INSTANCE = new LocalizationConfig();

        private SingletonHolder() {}
    }

    /**
     * When on, requests ask the services to tag their strings with the ids of the strings.
     */
    public final ConfigurationValue<Boolean> mShouldAppendStringIds;

    private LocalizationConfig() {
        super("aiv.localization");
        // Off by default. It is stored as an INTERNAL value under the key
        // "localization_shouldAppendStringIds".
        mShouldAppendStringIds = newBooleanConfigValue("localization_shouldAppendStringIds", false, ConfigType.INTERNAL);
    }

    public static LocalizationConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }
}
