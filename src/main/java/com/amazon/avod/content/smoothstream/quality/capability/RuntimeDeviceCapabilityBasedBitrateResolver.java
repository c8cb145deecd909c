/*
 * Derives a bitrate cap from the device's hardware. Hardware acceleration or more than two cores
 * means no cap, and Integer.MAX_VALUE is returned. A NEON-capable device with one or two cores
 * gets a configured high or low bitrate, depending on whether its core frequency reaches the
 * configured threshold, and any other device gets the lowest playback bitrate. The configured
 * frequency thresholds and the final cap are checked against fixed ranges, and a ContentException
 * is logged and thrown when either is out of range; the two other getters return configured values
 * directly.
 */
package com.amazon.avod.content.smoothstream.quality.capability;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingDeviceCapabilityConfig;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import java.util.Locale;

import javax.annotation.Nonnull;

public class RuntimeDeviceCapabilityBasedBitrateResolver {
    /**
     * The valid bitrate range. Integer.MAX_VALUE is used as the capping value when no cap applies.
     */
    public static final Range<Integer> VALID_BITRATE_RANGE = Range.closed(1000, Integer.MAX_VALUE);

    /**
     * The valid core frequency range in MHz.
     */
    public static final Range<Integer> VALID_CORE_FREQUENCY_RANGE = Range.closed(300, 20000);

    public final SmoothStreamingDeviceCapabilityConfig mDeviceCapabilityConfig;

    public RuntimeDeviceCapabilityBasedBitrateResolver(
            @Nonnull final SmoothStreamingDeviceCapabilityConfig deviceCapabilityConfig) {
        // Rejects null with IllegalArgumentException, since every method reads from this config.
        Preconditions.checkArgument(deviceCapabilityConfig != null);
        this.mDeviceCapabilityConfig = deviceCapabilityConfig;
    }

    /**
     * @return maximum device capable bitrate value that does not cause heavy strain on
     * device resources.
     * @throws ContentException if the configured frequency thresholds or the calculated bitrate
     * are outside of the valid ranges.
     */
    public int getHighestSustainableBitrate(@Nonnull final DeviceCapability deviceCapability) throws ContentException {
        Preconditions.checkNotNull(deviceCapability, "deviceCapability");

        final int defaultBitrate = mDeviceCapabilityConfig.getLowestPlaybackBitrate();
        final int singleCoreNominalFrequencyThreshold =
                mDeviceCapabilityConfig.getSingleCoreNominalFrequencyThresholdInMHz();
        final int dualCoreNominalFrequencyThreshold =
                mDeviceCapabilityConfig.getDualCoreNominalFrequencyThresholdInMHz();
        final int singleCoreHighBitrate = mDeviceCapabilityConfig.getSingleCoreHighBitrate();
        final int dualCoreHighBitrate = mDeviceCapabilityConfig.getDualCoreHighBitrate();
        final int singleCoreLowBitrate = mDeviceCapabilityConfig.getSingleCoreLowBitrate();
        final int dualCoreLowBitrate = mDeviceCapabilityConfig.getDualCoreLowBitrate();
        // Both thresholds are validated before the device is inspected, so a bad threshold throws
        // even for a hardware-accelerated device that would end up uncapped.
        if (!VALID_CORE_FREQUENCY_RANGE.contains(singleCoreNominalFrequencyThreshold)) {
            final ContentException e = new ContentException(
                    String.format(Locale.US, "Invalid single core frequency threshold is specified in the server "
                            + "config %d", singleCoreNominalFrequencyThreshold));
            DLog.exceptionf(e);
            throw e;
        }

        if (!VALID_CORE_FREQUENCY_RANGE.contains(dualCoreNominalFrequencyThreshold)) {
            final ContentException e = new ContentException(
                    String.format(Locale.US, "Invalid dual core frequency threshold is specified in the server config "
                            + "%d", dualCoreNominalFrequencyThreshold));
            DLog.exceptionf(e);
            throw e;
        }

        // Without NEON support, and with no hardware acceleration and at most two cores, the cap
        // stays at the lowest playback bitrate.
        int bitrateCapValue = defaultBitrate;

        final int cores = deviceCapability.getNumberOfCores();

        // Integer.MAX_VALUE is the no-cap value and lies inside VALID_BITRATE_RANGE, so it passes
        // the final check.
        if (deviceCapability.getHardwareAcceleration() || cores > 2) {
            bitrateCapValue = Integer.MAX_VALUE;
        } else {
            if (deviceCapability.getNeonSupport()) {
                // Any core count other than 1 here takes the dual core thresholds, which includes
                // 2 and also zero or negative counts. For example, two cores at 1200 MHz with a
                // dual threshold of 1000 get the dual core high bitrate, and at 900 MHz they get
                // the dual core low bitrate.
                final int coreFrequency = deviceCapability.getCoreFrequency();
                // The cap depends on the number of cores and whether the core frequency reaches the nominal threshold.
                if (cores == 1) {
                    if (coreFrequency >= singleCoreNominalFrequencyThreshold) {
                        bitrateCapValue = singleCoreHighBitrate;
                    } else {
                        bitrateCapValue = singleCoreLowBitrate;
                    }
                } else if (coreFrequency >= dualCoreNominalFrequencyThreshold) {
                    bitrateCapValue = dualCoreHighBitrate;
                } else {
                    bitrateCapValue = dualCoreLowBitrate;
                }
            }
        }

        // Catches a configured bitrate below 1000, such as a zero or negative value, for whichever
        // branch was taken, including the default lowest playback bitrate.
        if (!VALID_BITRATE_RANGE.contains(bitrateCapValue)) {
            final ContentException e = new ContentException(
                    String.format(Locale.US, "Invalid bitrate is specified in the server config %d", bitrateCapValue));
            DLog.exceptionf(e);
            throw e;
        }

        DLog.logf("The calculated bitrate cap value is %d", bitrateCapValue);

        return bitrateCapValue;
    }

    /**
     * @return starting bitrate value for low end devices.
     */
    public int getLowEndDeviceStartingBitrate() {
        // Read from the config on each call, with no range check, unlike the cap computed above.
        return mDeviceCapabilityConfig.getLowEndDeviceStartingBitrate();
    }

    /**
     * @return lowest playback bitrate value used for dynamic bitrate cap calculations.
     */
    public int getLowestPlaybackBitrate() {
        return mDeviceCapabilityConfig.getLowestPlaybackBitrate();
    }
}
