/*
 * Value object whose six public final string fields are serialized under the keys in their
 * @JsonProperty annotations.
 */
package com.amazon.avod.media.service.prsv2.common;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The "playbackSettings" part of a playback urls request: which player, device, firmware and app
 * version ask for which title.
 */
public class PlaybackSettings {
    @JsonProperty("playerVersion")
    public final String mPlayerVersion;
    @JsonProperty("playerName")
    public final String mPlayerName;
    @JsonProperty("deviceModel")
    public final String mDeviceModel;
    @JsonProperty("firmware")
    public final String mFirmware;
    @JsonProperty("appVersion")
    public final String mAppVersion;
    @JsonProperty("titleId")
    public final String mTitleId;

    /**
     * All six arguments are strings, so swapping two, such as firmware and appVersion, compiles
     * but sends each value under the wrong key.
     */
    public PlaybackSettings(final String playerVersion, final String playerName, final String deviceModel,
            final String firmware, final String appVersion, final String titleId) {
        // No argument is checked, so any field may be null; this class sets no rule for how a null
        // is written.
        mPlayerVersion = playerVersion;
        mPlayerName = playerName;
        mDeviceModel = deviceModel;
        mFirmware = firmware;
        mAppVersion = appVersion;
        mTitleId = titleId;
    }
}
