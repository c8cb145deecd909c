package com.amazon.avod.playback.config;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

/**
 * Player restart configuration support.
 */
public class PlayerRestartConfig extends ServerConfigBase {

    /**
     * This key uses the "player_" prefix, unlike the "playback_" key below.
     */
    public final ConfigurationValue<Boolean> mIsUTCBasedLiveRestartEnabled =
            newBooleanConfigValue("player_utcBasedRestart", true);

    /**
     * Whether reporting pivots are enabled for player restart PMET metrics.
     */
    public final ConfigurationValue<Boolean> mIsPlayerRestartPmetReportingPivotsEnabled =
            newBooleanConfigValue("playback_playerRestartPmetReportingPivotsEnabled", true);

    /**
     * Gets whether the current live restart should utilize our UTC or fragment/ad
     * based time
     */
    public boolean isUTCBasedRestartEnabled() {
        // Defaults to true, so live restart uses UTC time unless the config turns it off; false
        // means fragment/ad based time.
        return mIsUTCBasedLiveRestartEnabled.getValue();
    }


    private PlayerRestartConfig() {
    }

    /**
     * Provides singleton access to {@link PlayerRestartConfig}.
     */
    public static final class SingletonHolder {
        public static final PlayerRestartConfig INSTANCE = new PlayerRestartConfig();

        private SingletonHolder() {
        }
    }

}
