/*
 * Singleton holding the retry and CDN-switch limits used by URL vending, each backed by a named
 * configuration key and a default. Each getter calls getValue() every time rather than keeping a
 * copy of the value.
 */
package com.amazon.avod.content.urlvending;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.concurrent.TimeUnit;

/**
 * Configuration of retry limits and CDN switching windows for URL vending.
 */
public class CdnSwitchConfig extends MediaConfigBase {
    /**
     * Created once when the class loads; because the constructor is private, all access goes
     * through this instance.
     */
    public static final CdnSwitchConfig INSTANCE = new CdnSwitchConfig();

    /**
     * The defaults are 5 tries per fragment and 2 per manifest.
     */
    public final ConfigurationValue<Integer> mMaxTriesPerFragment = newIntConfigValue("urlvending_maxTriesPerFragment", 5);
    public final ConfigurationValue<Integer> mMaxTriesPerManifest = newIntConfigValue("urlvending_maxTriesPerManifest", 2);
    /**
     * By default at most 5 CDN switches are allowed within one switch window.
     */
    public final ConfigurationValue<Integer> mMaxNumberOfCDNSwitchesPerWindow = newIntConfigValue("urlvending_maxNumberOfSwitchesPerWindow", 5);
    public final ConfigurationValue<Integer> mMaxNumberTriesForCdnError = newIntConfigValue("urlvending_maxTriesForCdnError", 3);
    public final ConfigurationValue<Integer> mMaxNumberTriesForNetworkError = newIntConfigValue("urlvending_maxTriesForNetworkError", 5);
    /**
     * Both windows default to five minutes, and each passes minutes as its unit.
     */
    public final TimeConfigurationValue mWindowToRememberErrors = newTimeConfigurationValue("urlvending_windowToRememberErrorsLengthMinutes", TimeSpan.fromMinutes(5L), TimeUnit.MINUTES);
    public final TimeConfigurationValue mWindowToRememberCDNSwitches = newTimeConfigurationValue("urlvending_windowToRememberCDNSwitches", TimeSpan.fromMinutes(5L), TimeUnit.MINUTES);

    private CdnSwitchConfig() {
    }

    public int getMaxNumberOfCDNSwitchesPerWindow() {return mMaxNumberOfCDNSwitchesPerWindow.getValue();}

    public int getMaxNumberTriesForCdnError() {return mMaxNumberTriesForCdnError.getValue();}

    public int getMaxNumberTriesForNetworkError() {return mMaxNumberTriesForNetworkError.getValue();}

    public int getMaxNumberTriesPerFragment() { return mMaxTriesPerFragment.getValue(); }
    public int getMaxNumberTriesPerManifest() { return mMaxTriesPerManifest.getValue(); }

    public TimeSpan getWindowToRememberCDNSwitches() { return mWindowToRememberCDNSwitches.getValue(); }

    public TimeSpan getWindowToRememberErrors() { return mWindowToRememberErrors.getValue(); }
}
