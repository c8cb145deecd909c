/*
 * Supplies the extra parameters sent with a playback resource request: an optional playback token
 * in the POST body, and a query string holding the advertising ID with its opt-out flag plus, when
 * enabled, device build details. The constructor copies the per-field append flags out of
 * PlaybackResourceConfig once, so later changes to that config do not reach an existing instance.
 * Query parameters are assembled afresh on every getQueryStringParams call, which queries the
 * advertising ID collector each time with the stored timeout and stale-data flag.
 */
package com.amazon.avod.media.service;

import android.os.Build;

import com.amazon.avod.mobileads.AdvertisingIdCollector;
import com.amazon.avod.playbackresource.PlaybackResourceConfig;
import com.amazon.avod.prs.AdditionalParams;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;

/**
 * Additional request params carrying the advertising id, the playback token and
 * optional device build information.
 */
public class AdvertisingIdInformation implements AdditionalParams {
    /**
     * Master switch for the build-related query parameters; when false, the four append flags, the
     * frame rate override and the protocol override are all ignored.
     */
    public final boolean mShouldIncludeBuildParams;
    public final boolean mShouldAppendManufacturerInfo;
    public final boolean mShouldAppendModelInfo;
    public final boolean mShouldAppendChipsetInfo;
    public final boolean mShouldAppendOSVersionInfo;
    public final boolean mIsVideoFrameRateOverrideSupported;
    public final String mPlaybackToken;
    public final long mAdvertisingIdCollectorTimeoutInMillis;
    public final boolean mShouldAdvertisingIdCollectorUseStaleData;
    public final AdvertisingIdCollector mAdvertisingIdCollector;

    public AdvertisingIdInformation(final AdvertisingIdCollector advertisingIdCollector,
            final boolean advertisingIdCollectorUseStaleData,
            final long advertisingIdCollectorTimeOutInMillis,
            final boolean shouldIncludeBuildParams,
            @Nonnull final PlaybackResourceConfig playbackResourceConfig,
            final boolean isVideoFrameRateOverrideSupportedOnDevice,
            final String playbackToken) {

        mAdvertisingIdCollector = advertisingIdCollector;
        mShouldAdvertisingIdCollectorUseStaleData = advertisingIdCollectorUseStaleData;
        mAdvertisingIdCollectorTimeoutInMillis = advertisingIdCollectorTimeOutInMillis;

        Preconditions.checkNotNull(playbackResourceConfig, "playbackResourceConfig");

        mShouldAppendManufacturerInfo = playbackResourceConfig.mShouldAppendManufacturerInfo.getValue();
        mShouldAppendModelInfo = playbackResourceConfig.mShouldAppendModelInfo.getValue();
        mShouldAppendChipsetInfo = playbackResourceConfig.mShouldAppendChipsetInfo.getValue();
        mShouldAppendOSVersionInfo = playbackResourceConfig.mShouldAppendOSVersionInfo.getValue();

        mShouldIncludeBuildParams = shouldIncludeBuildParams;
        mIsVideoFrameRateOverrideSupported = isVideoFrameRateOverrideSupportedOnDevice;
        mPlaybackToken = playbackToken;
    }

    @Override
    public boolean hasPostBodyParams() {
        // Uses the same check as getPostBodyParams, so a null or empty token reports no body
        // params and yields an empty map.
        return !Strings.isNullOrEmpty(mPlaybackToken);
    }

    @Override
    public Map<String, String> getPostBodyParams() {
        final ImmutableMap.Builder<String, String> paramsBuilder = new ImmutableMap.Builder<>();

        if (!Strings.isNullOrEmpty(mPlaybackToken)) {
            paramsBuilder.put("playbackToken", mPlaybackToken);
        }

        return paramsBuilder.build();
    }

    @Override
    public boolean hasQueryStringParams() {
        return true;
    }

    @Override
    public Map<String, String> getQueryStringParams() {
        final ImmutableMap.Builder<String, String> paramsBuilder = new ImmutableMap.Builder<>();

        // A null collector is allowed and simply leaves out both advertising keys.
        if (mAdvertisingIdCollector != null) {
            final AdvertisingIdCollector.AdvertisingInfo advertisingInfo = mAdvertisingIdCollector.get(mAdvertisingIdCollectorTimeoutInMillis, mShouldAdvertisingIdCollectorUseStaleData);
            // A null ad ID is sent as an empty string, while the opt-out flag becomes the text
            // true or false.
            paramsBuilder.put("advertisingID", Strings.nullToEmpty(advertisingInfo.mAdId));
            paramsBuilder.put("optOutAdTracking", String.valueOf(advertisingInfo.mIsOptOut));
        }

        // Returning here skips everything below, including deviceProtocolOverride, so that key
        // only appears when build params are enabled; with a null collector as well, the map is
        // empty even though hasQueryStringParams reports true.
        if (!mShouldIncludeBuildParams) {
            return paramsBuilder.build();
        }

        if (mShouldAppendManufacturerInfo) {
            paramsBuilder.put("manufacturer", Build.MANUFACTURER);
        }

        if (mShouldAppendModelInfo) {
            paramsBuilder.put("deviceModel", Build.MODEL);
        }

        if (mShouldAppendChipsetInfo) {
            paramsBuilder.put("deviceChipset", Build.BOARD);
        }

        if (mShouldAppendOSVersionInfo) {
            // Sends the whole Android build fingerprint string under this key, not a bare version
            // number.
            paramsBuilder.put("operatingSystemVersion", Build.FINGERPRINT);
        }

        if (mIsVideoFrameRateOverrideSupported) {
            paramsBuilder.put("deviceFrameRateOverride", PlaybackResourceServiceConstants.VideoFrameRate.High.toString());
        }

        final Logger logger = DLog.LOGGER;
        paramsBuilder.put("deviceProtocolOverride", "Https");

        return paramsBuilder.build();
    }
}
