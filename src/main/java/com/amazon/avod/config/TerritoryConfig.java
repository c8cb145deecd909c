package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.util.URLUtils;

import java.net.URL;

/**
 * Server-provided territory configuration.  Most of these values default to null, so you should always
 * check for null before using them.
 */
public class TerritoryConfig extends ConfigBase {
    
    /**
     * Built during class initialization; createUrlOrThrow throws rather than returning null, so
     * this constant is always a URL.
     */
    public static final URL DEFAULT_VIDEO_WEBSITE_URL = URLUtils.createUrlOrThrow("https://www.amazon.com");
    
    /**
     * The holder class creates the single instance on the first getInstance() call, with class
     * initialization making that thread-safe.
     */
    public static class SingletonHolder {
        public static final TerritoryConfig INSTANCE = new TerritoryConfig();
    }
    
    public static TerritoryConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * These default to null and stay null until the server supplies them.
     */
    public final ConfigurationValue<String> mPreferredLanguage;
    public final ConfigurationValue<String> mUxLocale;
    
    public TerritoryConfig() {
        // All values below are registered under the "aiv.Territory" config name.
        super("aiv.Territory");

        /**
         * The default video website to use.
         */
        newUrlConfigValue("territoryConfig_defaultVideoWebsite", DEFAULT_VIDEO_WEBSITE_URL, ConfigType.SERVER);

        /**
         * The base URL for Prime signup.
         */
        newUrlConfigValue("territoryConfig_primeSignupBaseUrl", null, ConfigType.SERVER);

        /**
         * The customer's preferred language.
         */
        mPreferredLanguage = newStringConfigValue("customerConfig_locale_preferredLanguage", null, ConfigType.SERVER);

        /**
         * The customer's UX locale.
         */
        mUxLocale = newStringConfigValue("customerConfig_locale_uxLocale", null, ConfigType.SERVER);

        /**
         * The default Prime marketplace.
         */
        newStringConfigValue("territoryConfig_defaultPrimeMarketplace", null, ConfigType.SERVER);
    }
}
