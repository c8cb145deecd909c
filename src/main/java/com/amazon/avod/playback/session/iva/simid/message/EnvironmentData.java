/*
 * Describes the player context sent to a SIMID creative. Only the two dimension sets, appId and
 * deviceId come from the constructor. Every other value is fixed: fullscreen yes, fullscreen
 * change not allowed, no variable duration, not skippable, version "1.0", unmuted, volume 100,
 * player-handled navigation and close, nonlinear duration 0. The user agent starts null and is
 * filled in later by setUseragent. NON_NULL inclusion leaves the user agent and skip offset out of
 * the JSON while they are null.
 */
package com.amazon.avod.playback.session.iva.simid.message;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

/**
 * EnvironmentData structure for SIMID - used in SIMID Preload and Initialization.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EnvironmentData {

    @JsonProperty("videoDimensions")
    private Dimensions mVideoDimensions;

    @JsonProperty("creativeDimensions")
    private Dimensions mCreativeDimensions;

    @JsonProperty("fullscreen")
    private final boolean mFullscreen;

    @JsonProperty("fullscreenAllowed")
    private final boolean mFullscreenAllowed;

    @JsonProperty("variableDurationAllowed")
    private final boolean mVariableDurationAllowed;

    @JsonProperty("skippableState")
    private final SKIPPABLE_STATE mSkippableState;

    @JsonProperty("skipoffset")
    private final String mSkipoffset;

    @JsonProperty("version")
    private final String mVersion;

    @JsonProperty("siteUrl")
    private final String mSiteUrl;

    @JsonProperty("appId")
    private String mAppId;

    @JsonProperty("useragent")
    private String mUseragent;

    @JsonProperty("deviceId")
    private String mDeviceId;

    @JsonProperty("muted")
    private final boolean mMuted;

    @JsonProperty("volume")
    private final float mVolume;

    @JsonProperty("navigationSupport")
    private final NAVIGATION_SUPPORT mNavigationSupport;

    @JsonProperty("closeButtonSupport")
    private final CLOSE_BUTTON_SUPPORT mCloseButtonSupport;

    @JsonProperty("nonlinearDuration")
    private final float mNonlinearDuration;

    /**
     * Dimensions, appId and deviceId must be non-null. Null for any of them throws
     * NullPointerException.
     */
    public EnvironmentData(final Dimensions videoDimensions, final Dimensions creativeDimensions,
            final String appId, final String deviceId) {

        mVideoDimensions =
                Preconditions.checkNotNull(videoDimensions, "videoDimensions");
        mCreativeDimensions =
                Preconditions.checkNotNull(creativeDimensions, "creativeDimensions");

        mFullscreen = true;
        mFullscreenAllowed = false;
        mVariableDurationAllowed = false;
        mSkippableState = SKIPPABLE_STATE.notSkippable;
        // Always null, so NON_NULL inclusion never writes skipoffset.
        mSkipoffset = null;
        mVersion = "1.0";
        mSiteUrl = "https://www.primevideo.com/";
        mAppId = Preconditions.checkNotNull(appId, "appId");
        // Stays null, and is left out of the JSON, until setUseragent is called.
        mUseragent = null;
        mDeviceId = Preconditions.checkNotNull(deviceId, "deviceId");
        mMuted = false;
        mVolume = 100;
        mNavigationSupport = NAVIGATION_SUPPORT.playerHandles;
        mCloseButtonSupport = CLOSE_BUTTON_SUPPORT.playerHandles;
        mNonlinearDuration = 0;
    }

    /**
     * Creates environment data with default dimensions and empty appId and deviceId.
     */
    public EnvironmentData() {
        // Both dimension sets are unknown (-1 values). The ids are empty strings, not null, so
        // they are still written.
        this(new Dimensions(), new Dimensions(), "", "");
    }

    /**
     * Accepts null, which drops useragent from the JSON again.
     */
    public void setUseragent(final String useragent) {
        mUseragent = useragent;
    }

    /**
     * Jackson writes these constants by their names, so their spelling is part of the message
     * format.
     */
    public enum NAVIGATION_SUPPORT {
        adHandles, playerHandles, notSupported;
    }

    public enum CLOSE_BUTTON_SUPPORT {
        adHandles, playerHandles;
    }

    public enum SKIPPABLE_STATE {
        playerHandles, adHandles, notSkippable;
    }
}
