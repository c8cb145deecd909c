/*
 * Config holder for WAN (non-Wi-Fi) download settings. Every value is registered in the
 * constructor under one namespace and defaults to true. getInstance returns the instance stored in
 * Holder, which the JVM creates the first time Holder is used. The accessors hand out the
 * ConfigurationValue objects themselves, so callers read the current value through them.
 */
package com.amazon.avod.userdownload;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.listeners.SetListenerProxy;

/**
 * ConfigBase Implementation for managing WAN Download.
 */
public class DownloadWanConfig extends ConfigBase {
    /** Proxy for preference change listeners. */
    public static class PreferenceChangeListenerProxy extends SetListenerProxy<Object> {
        private PreferenceChangeListenerProxy() {
        }
    }

    public static class Holder {
        public static DownloadWanConfig sInstance = new DownloadWanConfig();

        private Holder() {
        }
    }

    /**
     * Passed to the ConfigBase constructor as the namespace for the values registered below.
     */
    private static final String NAMESPACE = "com.amazon.avod.userdownload.DownloadWanConfig";

    /** Config value for whether download WAN is disabled. */
    public final ConfigurationValue<Boolean> mIsWANDownloadingDisabledByUser;

    /** Config value for whether a completed download may be retried on any network. */
    public final ConfigurationValue<Boolean> mAllowRetryForCompleteDownloadRegardlessNetworkType;

    /**
     * Returns whatever Holder.sInstance currently holds; the field is public and not final.
     */
    public static DownloadWanConfig getInstance() {
        return Holder.sInstance;
    }

    public DownloadWanConfig() {
        super(NAMESPACE);
        new PreferenceChangeListenerProxy();
        newBooleanConfigValue("isWANDownloadingSupported", true, ConfigType.SERVER);
        // The "only_download_on_wifi" key backs the disabled-by-user flag and defaults to true, so
        // WAN downloading counts as disabled unless the stored value says otherwise. It uses
        // ConfigType.ACCOUNT, unlike the two SERVER values.
        mIsWANDownloadingDisabledByUser =
                newBooleanConfigValue("only_download_on_wifi", true, ConfigType.ACCOUNT);
        // Defaults to true: retrying a completed download is allowed on any network type unless
        // configured otherwise.
        mAllowRetryForCompleteDownloadRegardlessNetworkType = newBooleanConfigValue(
                "dwld_mAllowRetryForCompleteDownloadRegardlessNetworkType", true, ConfigType.SERVER);
    }

    public ConfigurationValue<Boolean> isWANDownloadingDisabledByUser() {
        return mIsWANDownloadingDisabledByUser;
    }

    public ConfigurationValue<Boolean> isAllowRetryForCompleteDownloadRegardlessNetworkType() {
        return mAllowRetryForCompleteDownloadRegardlessNetworkType;
    }
}
