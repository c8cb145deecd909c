package com.amazon.avod.media.playback.support;

import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants.HdrFormat;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Detects the playback capabilities of a single device.
 */
public interface DeviceCapabilityDetector {

    /**
     * Gets the capabilities of the current device.
     * @return The capability.
     */
    @Nonnull
    DeviceCapability getDeviceCapability();

    /**
     * Determines the highest supportable bitrate of current device.
     * @return The highest supportable bitrate.
     */
    int getHighestSustainableBitrate();

    /**
     * Returns the {@link PlaybackSupportInfo} of the current device.
     * @return A {@link PlaybackSupportInfo}.
     */
    @Nonnull
    PlaybackSupportInfo getPlaybackSupportInfo();

    /**
     * Gets a list of audio codecs supported by the current device.
     * @return The list of supported audio codecs.
     */
    @Nonnull
    List<String> getSupportedAudioCodecs();

    /**
     * Gets a list supported high dynamic range (HDR) formats.
     * @return The supported hdr formats.
     */
    @Nonnull
    ImmutableList<PlaybackResourceServiceConstants.HdrFormat> getSupportedHdrFormats();

    /**
     * Determines whether or not the device supports AV1.
     *
     * @return True if AV1 is supported, false otherwise.
     */
    boolean isAv1Supported();

    /**
     * Returns the Dolby Digital Plus audio capability of the current device.
     *
     * @return True if Dolby Digital Plus is supported, false otherwise.
     */
    boolean isDolbyDigitalPlusSupported();

    /**
     * Returns the Dolby Atmos audio capability of the current device.
     * <p>
     * On supported FOS versions the decision for exposing Atmos
     * playback is controlled via a platform-level toggle.
     *
     * @return True if Atmos is supported, false otherwise.
     */
    boolean isDolbyDigitalPlusWithAtmosSupported();

    /**
     * Returns the HD video capability of the current device.
     *
     * @return True if HD is supported, false otherwise.
     */
    boolean isHdSupported();

    /**
     * Returns the HDR video capability of the current device.
     *
     * @return True if HDR is supported, false otherwise.
     */
    boolean isHdrSupported();

    /**
     * Returns if <code>HEVC</code> decoding is supported.
     *
     * @return True if an HEVC decoder is available, false otherwise.
     */
    boolean isHevcSupported();

    /**
     * Determines if multi-key decryption is supported for the given content type.
     *
     * @param contentType The content type.
     * @return True if multi-key decryption is supported, false otherwise.
     */
    boolean isMultiKeyDecryptionSupported(@Nonnull ContentType contentType);

    /**
     * Returns the UHD video capability of the current device.
     *
     * @return True if UHD is supported, false otherwise.
     */
    boolean isUhdSupported();
}
