package com.amazon.avod.playback.smoothstream.diagnostics;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.cloud9.android.knobs.Knobs;

/**
 * Configuration values for the diagnostics feature.
 */
public class DiagnosticsConfig extends MediaConfigBase {
    public final ConfigurationValue<Boolean> mDiagnosticsViewAvailable;
    /** Account-level counterpart of mDiagnosticsViewAvailable */
    public final ConfigurationValue<Boolean> mDiagnosticsViewAvailableUser;
    /**
     * Defaults to true, unlike the other flags, and isDiagnosticsViewAvailable does not consult
     * it.
     */
    public final ConfigurationValue<Boolean> mIsAmazonPlayerDiagnosticsViewEnabled;

    /**
     * Private so that the single instance comes from SingletonHolder. Each key is registered with
     * its default and its ConfigType scope.
     */
    private DiagnosticsConfig() {
        mDiagnosticsViewAvailable =
                newBooleanConfigValue("videoview_DiagnosticsViewAvailable", false, ConfigType.SERVER);
        mDiagnosticsViewAvailableUser =
                newBooleanConfigValue("videoview_DiagnosticsViewAvailableUser", false, ConfigType.ACCOUNT);
        // Registered only; the value is not read here
        newBooleanConfigValue("videoview_ShowTTFFToastMessage", false, ConfigType.SERVER);
        mIsAmazonPlayerDiagnosticsViewEnabled =
                newBooleanConfigValue("playback_amazonPlayerDiagnosticsViewEnabled", true, ConfigType.SERVER);
    }

    /**
     * True if any of the knob, the server flag or the account flag is set. All three default to
     * false, so the view stays off unless one is turned on.
     */
    public boolean isDiagnosticsViewAvailable() {
        if (Knobs.get("aiv_diagnostics_enabled", false) || mDiagnosticsViewAvailable.getValue()
                || mDiagnosticsViewAvailableUser.getValue()) {
            return true;
        }
        // The SDK player check is made, but its result does not enable the view
        MediaSystemSharedDependencies.SingletonHolder.sInstance.isSDKPlayer();
        return false;
    }

    /**
     * Usage of Initialization-On-Demand Holder Idiom class.
     */
    public static class SingletonHolder {
        /**
         * Created once, when SingletonHolder is first used.
         */
        public static final DiagnosticsConfig INSTANCE = new DiagnosticsConfig();

        private SingletonHolder() {}
    }
}
