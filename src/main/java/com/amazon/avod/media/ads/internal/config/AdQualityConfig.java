/*
 * Builds the ad media limits from config keys, with defaults based on the device. The constructor
 * derives the resolution ceilings from the screen's long and short sides, so they never default
 * below 1920 by 1080. Each getter returns the configuration value when it is called rather than a
 * copy taken in the constructor.
 */
package com.amazon.avod.media.ads.internal.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Which ad media files may be played: resolution and bitrate ranges (bitrates in bits per
 * second), and the share of the measured bandwidth kept free when choosing a bitrate. The largest
 * playable resolution defaults to full HD or the screen, whichever is larger.
 */
public class AdQualityConfig extends MediaConfigBase {
    /** Shared instance, created by the first ad plan factory under the class lock. */
    public static AdQualityConfig INSTANCE;

    private final ConfigurationValue<Integer> mMinimumPlayableHorizontalResolution;
    private final ConfigurationValue<Integer> mMaximumPlayableHorizontalResolution;
    private final ConfigurationValue<Integer> mMinimumPlayableVerticalResolution;
    private final ConfigurationValue<Integer> mMaximumPlayableVerticalResolution;
    private final ConfigurationValue<Integer> mLowestPlayableBitrate;
    private final ConfigurationValue<Integer> mHighestPlayableBitrate;
    private final ConfigurationValue<Float> mBitratePaddingPercentage;

    public AdQualityConfig(@Nonnull final DeviceConfiguration deviceConfiguration) {
        Preconditions.checkNotNull(deviceConfiguration, "deviceConfiguration");
        // Width and height are sorted into a long and a short side, so the limits do not depend on
        // orientation. A 1080 by 2400 portrait screen gives a long side of 2400 and a short side
        // of 1080.
        final int longSide = Math.max(deviceConfiguration.getScreenWidth(), deviceConfiguration.getScreenHeight());
        final int shortSide = Math.min(deviceConfiguration.getScreenWidth(), deviceConfiguration.getScreenHeight());
        mMinimumPlayableHorizontalResolution = newIntConfigValue("ads_minimumPlayableHorizontalResolution", 0);
        // The long side sets the horizontal ceiling: a 1280 by 720 screen keeps 1920, and a 3840
        // by 2160 screen raises it to 3840.
        mMaximumPlayableHorizontalResolution = newIntConfigValue("ads_maximumPlayableHorizontalResolution",
                Math.max(1920, longSide));
        mMinimumPlayableVerticalResolution = newIntConfigValue("ads_minimumPlayableVerticalResolution", 0);
        // The short side sets the vertical ceiling the same way: 720 keeps 1080, and 2160 raises
        // it to 2160.
        mMaximumPlayableVerticalResolution = newIntConfigValue("ads_maximumPlayableVerticalResolution",
                Math.max(1080, shortSide));
        // A floor of 0 means no bitrate is too low by default.
        mLowestPlayableBitrate = newIntConfigValue("ads_lowestPlayableBitrate", 0);
        // The default ceiling is 20,000,000 bits per second.
        mHighestPlayableBitrate = newIntConfigValue("ads_highestPlayableBitrate", 20000000);
        // The default of 0.2 keeps a fifth of the measured bandwidth free: of 5,000,000 bits per
        // second measured, 1,000,000 stay free.
        mBitratePaddingPercentage = newFloatConfigValue("ads_bitratePaddingPercentage", 0.2f);
    }

    public int getMinimumPlayableHorizontalResolution() {
        return mMinimumPlayableHorizontalResolution.getValue();
    }

    public int getMaximumPlayableHorizontalResolution() {
        return mMaximumPlayableHorizontalResolution.getValue();
    }

    public int getMinimumPlayableVerticalResolution() {
        return mMinimumPlayableVerticalResolution.getValue();
    }

    public int getMaximumPlayableVerticalResolution() {
        return mMaximumPlayableVerticalResolution.getValue();
    }

    public int getLowestPlayableBitrate() {
        return mLowestPlayableBitrate.getValue();
    }

    public int getHighestPlayableBitrate() {
        return mHighestPlayableBitrate.getValue();
    }

    /**
     * @return the share (0 to 1) of the average bandwidth not to be used by the chosen ad bitrate.
     */
    public float getBitratePaddingPercentage() {
        return mBitratePaddingPercentage.getValue();
    }
}
