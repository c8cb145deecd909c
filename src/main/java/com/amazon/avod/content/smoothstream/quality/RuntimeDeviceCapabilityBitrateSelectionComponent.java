/*
 * Caps the video quality level at what the device can sustain. initialize asks the resolver for
 * the device's highest sustainable bitrate and raises it to the configured lowest playback bitrate
 * if it falls short. Outside streaming sessions, a low-end device gets the low-end starting
 * bitrate instead, and if the resolver throws there is no cap. The result becomes the upper bound
 * of the first range given to a QualityLevelClamper, and selectQuality passes each chosen video
 * level through that clamper, so initialize must run before selectQuality.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.config.SmoothStreamingDeviceCapabilityConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.content.smoothstream.quality.capability.RuntimeDeviceCapabilityBasedBitrateResolver;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import javax.annotation.Nonnull;

public class RuntimeDeviceCapabilityBitrateSelectionComponent
        implements StreamingBitrateSelectionComponent {

    public final QualityLevelClamperFactory mClamperFactory;
    /**
     * Null until initialize assigns it, and each initialize call replaces it with a clamper built
     * from that session's manifest.
     */
    @Nonnull
    public QualityLevelClamper mClamper;
    public final RuntimeDeviceCapabilityBasedBitrateResolver mBitrateResolver;
    public final DeviceCapability mDeviceCapability;

    public RuntimeDeviceCapabilityBitrateSelectionComponent(
            @Nonnull final QualityLevelClamperFactory clamperFactory,
            @Nonnull final DeviceCapability deviceCapability) {
        // The resolver always reads the shared SmoothStreamingDeviceCapabilityConfig singleton,
        // not a config passed in by the caller.
        final RuntimeDeviceCapabilityBasedBitrateResolver bitrateResolver =
                new RuntimeDeviceCapabilityBasedBitrateResolver(
                        SmoothStreamingDeviceCapabilityConfig.INSTANCE);

        this.mClamperFactory = clamperFactory;
        this.mBitrateResolver = bitrateResolver;
        this.mDeviceCapability = deviceCapability;
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext contentSessionContext) {
        int maxVideoQualityBitrate;
        try {
            maxVideoQualityBitrate = mBitrateResolver.getHighestSustainableBitrate(mDeviceCapability);

            final int minVideoQualityBitrate = mBitrateResolver.getLowestPlaybackBitrate();
            DLog.logf("Calculated highest sustainable bitrate: %d", maxVideoQualityBitrate);
            DLog.logf("Minimum required bitrate: %d", minVideoQualityBitrate);
            DLog.logf("Device info: %s", mDeviceCapability.toString());

            // Keeps the cap from sitting below the lowest playback bitrate; for example, a
            // computed 1500 with a minimum of 2000 becomes 2000.
            if (maxVideoQualityBitrate < minVideoQualityBitrate) {
                DLog.errorf("The device is capable of a sustained playback at %d bitrate but the minimum bitrate is specified as %d.",
                        maxVideoQualityBitrate, minVideoQualityBitrate);
                DLog.errorf("Using the minimum playback bitrate of %d", minVideoQualityBitrate);
                maxVideoQualityBitrate = minVideoQualityBitrate;
            }

            /**
             * For low end devices (highest sustainable bitrate at or below the single core low bitrate)
             * outside of streaming sessions, playback starts at the configured low end device starting bitrate.
             */
            if (!ContentSessionType.isStreamingSession(contentSessionContext.mSessionType) &&
                    isLowEndDevice()) {
                // Overrides whatever cap was set above, including the raise to the minimum;
                // isLowEndDevice can also throw, which lands in the catch below.
                maxVideoQualityBitrate = mBitrateResolver.getLowEndDeviceStartingBitrate();
                DLog.logf("The device is a low end device, its starting bitrate: %d", maxVideoQualityBitrate);
            }
        } catch (final ContentException e) {
            DLog.exceptionf(e, "Failed to calculate the bitrate cap. No cap will be applied.");
            // With Integer.MAX_VALUE as the upper bound, the clamper's first range admits any
            // non-negative bitrate.
            maxVideoQualityBitrate = Integer.MAX_VALUE;
        }

        // Initialize the clamper with the calculated bitrate cap
        mClamper = new QualityLevelClamper(contentSessionContext.mManifest,
                Range.closed(0, maxVideoQualityBitrate),
                Range.closed(0, Integer.MAX_VALUE),
                Range.closed(0, Integer.MAX_VALUE));
    }

    /**
     * A non-video stream fails the check with IllegalArgumentException before clamping, and the
     * cast assumes chosenBitrate is a VideoQualityLevel.
     */
    @Nonnull
    @Override
    public QualityLevel selectQuality(@Nonnull final StreamingBitrateSelectionState state,
                                      @Nonnull final QualityLevel chosenBitrate) {
        // Today, only video streams are managed by this component
        Preconditions.checkArgument(state.mStream.isVideo(), "Only video streams are supported for now.");

        final QualityLevel constrainedBitrate = mClamper.clampQualityLevel((VideoQualityLevel)chosenBitrate);

        return constrainedBitrate;
    }

    /**
     * Recomputes the highest sustainable bitrate rather than using the possibly raised cap from
     * initialize, so the test sees the raw resolver value; with a single core low bitrate of 1500,
     * a device resolved to 1500 counts as low end and one resolved to 1501 does not.
     */
    private boolean isLowEndDevice() throws ContentException {
        // A device whose highest sustainable bitrate is at or below the single core low bitrate
        // is considered to be a low-end device.
        final int maxBitrate = mBitrateResolver.getHighestSustainableBitrate(mDeviceCapability);
        return maxBitrate <= mBitrateResolver.mDeviceCapabilityConfig.getSingleCoreLowBitrate();
    }
}
