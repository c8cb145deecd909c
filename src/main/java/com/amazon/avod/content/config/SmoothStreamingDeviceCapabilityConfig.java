/*
 * Holds the bitrate caps and core-frequency thresholds that bound playback on devices without
 * hardware decoding, behind one shared instance. Each value has a getter that reads it from
 * configuration on each call. Single-core and dual-core devices each get a frequency threshold
 * plus a high and a low cap. With the defaults the high cap sits above the low one: 1.5 Mbps over
 * 0.9 Mbps for one core, and 2.5 Mbps over 1.5 Mbps for two.
 */
package com.amazon.avod.content.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * Bitrate caps for devices without hardware decoding, by number of cores and core frequency.
 * Bitrates are in bits per second, frequencies in MHz.
 */
public class SmoothStreamingDeviceCapabilityConfig extends MediaConfigBase {
    public static final SmoothStreamingDeviceCapabilityConfig INSTANCE = new SmoothStreamingDeviceCapabilityConfig();

    /**
     * Playback floor, 400,000 bps by default, the same value as the starting bitrate of a low-end
     * device.
     */
    public final ConfigurationValue<Integer> mLowestPlaybackBitrate = newIntConfigValue("deviceCapability_lowestPlaybackBitrate", 400000);
    public final ConfigurationValue<Integer> mLowEndDeviceStartingBitrate = newIntConfigValue("deviceCapability_lowEndDeviceStartingBitrate", 400000);
    /**
     * Frequency thresholds, 1000 MHz by default for one core and for two.
     */
    public final ConfigurationValue<Integer> mSingleCoreNominalFrequencyThresholdInMHz = newIntConfigValue("deviceCapability_singleCoreNominalFrequencyThresholdInMHz", 1000);
    public final ConfigurationValue<Integer> mDualCoreNominalFrequencyThresholdInMHz = newIntConfigValue("deviceCapability_dualCoreNominalFrequencyThresholdInMHz", 1000);
    /**
     * Single-core caps: 1,500,000 bps high and 900,000 bps low by default.
     */
    public final ConfigurationValue<Integer> mSingleCoreHighBitrate = newIntConfigValue("deviceCapability_singleCoreHighBitrate", 1500000);
    public final ConfigurationValue<Integer> mSingleCoreLowBitrate = newIntConfigValue("deviceCapability_singleCoreLowBitrate", 900000);
    /**
     * Dual-core caps: 2,500,000 bps high and 1,500,000 bps low, so by default the dual-core low
     * cap equals the single-core high cap.
     */
    public final ConfigurationValue<Integer> mDualCoreHighBitrate = newIntConfigValue("deviceCapability_dualCoreHighBitrate", 2500000);
    public final ConfigurationValue<Integer> mDualCoreLowBitrate = newIntConfigValue("deviceCapability_dualCoreLowBitrate", 1500000);

    private SmoothStreamingDeviceCapabilityConfig() {
    }

    public int getLowestPlaybackBitrate() { return mLowestPlaybackBitrate.getValue(); }
    public int getLowEndDeviceStartingBitrate() { return mLowEndDeviceStartingBitrate.getValue(); }
    public int getSingleCoreNominalFrequencyThresholdInMHz() { return mSingleCoreNominalFrequencyThresholdInMHz.getValue(); }
    public int getDualCoreNominalFrequencyThresholdInMHz() { return mDualCoreNominalFrequencyThresholdInMHz.getValue(); }
    public int getSingleCoreHighBitrate() { return mSingleCoreHighBitrate.getValue(); }
    public int getSingleCoreLowBitrate() { return mSingleCoreLowBitrate.getValue(); }
    public int getDualCoreHighBitrate() { return mDualCoreHighBitrate.getValue(); }
    public int getDualCoreLowBitrate() { return mDualCoreLowBitrate.getValue(); }
}
