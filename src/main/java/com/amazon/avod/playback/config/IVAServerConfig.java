package com.amazon.avod.playback.config;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

/**
 * IVA server config related configurations go here, ideally something that we can turn on/off remotely.
 */
public class IVAServerConfig extends ServerConfigBase {

    /**
     * Indicates whether IVA is enabled for this user
     * The configuration is true by default
     */
    public ConfigurationValue<Boolean> mEnableIVA = newBooleanConfigValue("iva_enableIVA_2", true);

    /**
     * The SIMID container web-page URL
     */
    public final ConfigurationValue<String> mSimidContainerUrl =
            newStringConfigValue("iva_simidContainerUrl", "https://simid-container.example/");

    /**
     * Time in seconds to wait for SIMID container page load
     */
    public final ConfigurationValue<Integer> mIvaContainerTimeoutInSeconds =
            newIntConfigValue("iva_containerLoadTimeoutInSeconds", 5);

    /**
     * Whether IVA events are reported to REX
     */
    public ConfigurationValue<Boolean> mReportIVAEventsToREX = newBooleanConfigValue("iva_reportIVAEventsToREX", true);

    /**
     * Time in seconds to wait for a creative preload; the default is 3 seconds.
     */
    public final ConfigurationValue<Integer> mIvaCreativePreloadTimeoutInSeconds =
            newIntConfigValue("iva_creativePreloadTimeoutInSeconds", 3);

    /**
     * Upper bound in seconds for preload jitter; the default is 10 seconds.
     */
    public final ConfigurationValue<Integer> mIvaCreativePreloadMaxJitterInSeconds =
            newIntConfigValue("iva_creativePreloadMaxJitterInSeconds", 10);

    /**
     * The config key says "mediaEventingTimeUpdateFrequency", not the field name. The default of
     * 250 ms gives four media time updates per second.
     */
    public final ConfigurationValue<Long> mPostMediaTimeUpdateFrequencyInMs =
            newLongConfigValue("iva_mediaEventingTimeUpdateFrequencyInMs", 250L);

    private IVAServerConfig() {
    }

    public static final class SingletonHolder {
        /**
         * The constructor is private, so this holder's INSTANCE is the only instance.
         */
        public static final IVAServerConfig INSTANCE = new IVAServerConfig(); 

        private SingletonHolder() {
        }
    }

    /**
     * @return true if IVA is enabled
     */
    public boolean getEnableIVA() {
        return mEnableIVA.getValue();
    }

    /**
     * @return the URL of Simid container page
     */
    public String getSimidContainerUrl() {
        return mSimidContainerUrl.getValue();
    }


}
