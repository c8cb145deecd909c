/*
 * One shared instance, reached through getInstance, holds four boolean switches for the live
 * time-shift controls, each defaulting to true; the getters unbox the current value of each
 * switch.
 */
package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigurationValue;

/**
 * Which live time-shift controls the player offers before a playback response says otherwise;
 * all on unless the server turns them off.
 */
public class TimeShiftPolicyConfig extends MediaConfigBase {
    /**
     * Created at class load; because the field is private, callers reach it through getInstance.
     */
    private static final TimeShiftPolicyConfig INSTANCE = new TimeShiftPolicyConfig();

    /**
     * All four keys share the timeShiftPolicy_ prefix, and each getter below reads its value at
     * call time.
     */
    public final ConfigurationValue<Boolean> mIsPlayerControlEnabled = newBooleanConfigValue("timeShiftPolicy_isPlayerControlEnabled", true);
    public final ConfigurationValue<Boolean> mIsPlayPauseEnabled = newBooleanConfigValue("timeShiftPolicy_isPlayPauseEnabled", true);
    public final ConfigurationValue<Boolean> mIsSeekBackwardEnabled = newBooleanConfigValue("timeShiftPolicy_isSeekBackwardEnabled", true);
    public final ConfigurationValue<Boolean> mIsSeekForwardEnabled = newBooleanConfigValue("timeShiftPolicy_isSeekForwardEnabled", true);

    public static TimeShiftPolicyConfig getInstance() {
        return INSTANCE;
    }

    public boolean isPlayerControlEnabled() {
        return mIsPlayerControlEnabled.getValue();
    }

    public boolean isPlayPauseEnabled() {
        return mIsPlayPauseEnabled.getValue();
    }

    public boolean isSeekBackwardEnabled() {
        return mIsSeekBackwardEnabled.getValue();
    }

    public boolean isSeekForwardEnabled() {
        return mIsSeekForwardEnabled.getValue();
    }
}
