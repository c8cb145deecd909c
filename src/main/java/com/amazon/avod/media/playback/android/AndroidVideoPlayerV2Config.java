/*
 * Server-configurable settings for the second-generation video player: whether it is on, its cache
 * (on or off, size in megabytes, concurrent requests, cache key choice) and its buffer limits in
 * bytes and milliseconds. The getters unwrap the configured values to primitives.
 * isAndroidVideoPlayerV2Enabled decides from either a weblab treatment or a plain flag, and
 * isAndroidVideoPlayerV2CacheEnabled requires that decision to be true before its own flag counts.
 */
package com.amazon.avod.media.playback.android;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.PlaybackWeblabs;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.util.DataUnit;

public class AndroidVideoPlayerV2Config extends ServerConfigBase {
    public static AndroidVideoPlayerV2Config INSTANCE = new AndroidVideoPlayerV2Config();
    public final ConfigurationValue<Boolean> mIsAndroidVideoPlayerV2CacheEnabled = newBooleanConfigValue("playback_isAndroidVideoPlayerV2CacheEnabled", true);
    public final ConfigurationValue<Integer> mAndroidVideoPlayerV2CacheMaxConcurrentRequests = newIntConfigValue("playback_androidVideoPlayerV2CacheMaxConcurrentRequests", 1);
    public final ConfigurationValue<Integer> mAndroidVideoPlayerV2CacheSizeMb = newIntConfigValue("playback_androidVideoPlayerV2CacheSizeMb", 100);
    public final ConfigurationValue<Boolean> mIsAndroidVideoPlayerV2Enabled = newBooleanConfigValue("playback_isAndroidVideoPlayerV2Enabled", false);
    public final ConfigurationValue<Boolean> mIsAndroidVideoPlayerV2WeblabEnabled = newBooleanConfigValue("playback_isAndroidVideoPlayerV2WeblabEnabled", true);
    /**
     * The default segment size is 64 kilobytes converted to bytes and cast to int.
     */
    public final ConfigurationValue<Integer> mPlayerBufferSegmentSizeBytes = newIntConfigValue("androidVideoPlayerV2_playerBufferSegmentSizeBytes", (int) DataUnit.KILOBYTES.toBytes(64.0f));
    public final ConfigurationValue<Integer> mPlayerMaxBufferMillis = newIntConfigValue("androidVideoPlayerV2_playerMaxBufferMillis", 30000);
    public final ConfigurationValue<Integer> mPlayerMinBufferMillis = newIntConfigValue("androidVideoPlayerV2_playerMinBufferMillis", 2500);
    public final ConfigurationValue<Integer> mPlayerMinRebufferMillis = newIntConfigValue("androidVideoPlayerV2_playerMinRebufferMillis", 5000);
    public final ConfigurationValue<Boolean> mUseEnhancedUriAsCacheKey = newBooleanConfigValue("playback_useEnhancedUriAsCacheKey", true);

    private AndroidVideoPlayerV2Config() {
    }

    public int getAndroidVideoPlayerV2CacheSizeMb() {
        return this.mAndroidVideoPlayerV2CacheSizeMb.getValue().intValue();
    }

    public int getAndroidVideoPlayerV2MaxConcurrentRequests() {
        return this.mAndroidVideoPlayerV2CacheMaxConcurrentRequests.getValue().intValue();
    }

    public int getPlayerBufferSegmentSizeBytes() {
        return this.mPlayerBufferSegmentSizeBytes.getValue().intValue();
    }

    public int getPlayerMaxBufferMillis() {
        return this.mPlayerMaxBufferMillis.getValue().intValue();
    }

    public int getPlayerMinBufferMillis() {
        return this.mPlayerMinBufferMillis.getValue().intValue();
    }

    public int getPlayerMinRebufferMillis() {
        return this.mPlayerMinRebufferMillis.getValue().intValue();
    }

    public boolean isAndroidVideoPlayerV2CacheEnabled() {
        // The enabled check runs first, so the weblab is triggered even when the cache flag is
        // false.
        return isAndroidVideoPlayerV2Enabled() && this.mIsAndroidVideoPlayerV2CacheEnabled.getValue().booleanValue();
    }

    public boolean isAndroidVideoPlayerV2Enabled() {
        // While the weblab switch is on, the plain enable flag is ignored.
        if (this.mIsAndroidVideoPlayerV2WeblabEnabled.getValue().booleanValue()) {
            MobileWeblab mobileWeblab = PlaybackWeblabs.PLAYBACK_WEBLABS_MAP.get("AIVPLAYERS_ANDROID_VIDEO_PLAYER_V2_276692");
            // A weblab name missing from the map leaves the player off.
            if (mobileWeblab == null) {
                return false;
            }
            // trigger() runs on every call, before the treatment is read.
            mobileWeblab.trigger();
            // Any treatment other than C turns the player on; C leaves it off.
            if (mobileWeblab.getCurrentTreatment() != WeblabTreatment.C) {
                return true;
            }
            return false;
        }
        return this.mIsAndroidVideoPlayerV2Enabled.getValue().booleanValue();
    }
}
