package com.amazon.avod.media.playback.support;

import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants.HdrFormat;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** API for encapsulating the detailed device criteria for supported playback.
 */
public interface PlaybackSupportEvaluator {

    /**
     * Retrieves the full information about the playback support status according to a series of device and content properties.
     *
     * @return an object for evaluating all these device and content attributes for playback support.
     */
    @Nonnull
    PlaybackSupportInfo getPlaybackSupportInfo(@Nullable RendererSchemeType rendererScheme);

    /** <p>Retrieve the list of device specific bitrate adaptations, which should override the default supported bitrate adaptations.</p>
     *
     * <p>Null should be returned in the event that the default set of bitrate adaptations should be used instead.</p>
     *
     * @return A list of device specific bitrate adaptations.
     */
    @Nullable
    List<String> getDeviceBitrateAdaptationsOverride(@Nullable RendererSchemeType rendererScheme);

    /** <p>Retrieve the list of device-specific video codecs which should completely override the default recommended video codec.</p>
     *
     * <p>Null should be returned in the event that the default set of video codecs should be used instead.</p>
     *
     * @return A list of device-specific video codecs.
     */
    @Nullable
    List<String> getDeviceVideoCodecOverride(@Nullable RendererSchemeType rendererScheme);

    /** Gives the supported HDR formats of the device in the format of {@link HdrFormat}.
     *
     * @return The {@link ImmutableList} of supported HDR formats.
     */
    @Nonnull
    ImmutableList<HdrFormat> getSupportedHdrFormats(@Nullable RendererSchemeType rendererScheme);

    /**
     * Checks if Dolby Digital Plus is supported on this device.
     *
     * @return {@code true} if Dolby Digital Plus is supported, {@code false} otherwise.
     */
    boolean isDolbyDigitalPlusSupported(@Nullable RendererSchemeType rendererScheme);

    /** Checks if HD content is supported on this device.
     *
     * @return {@code true} if HD content is supported, {@code false} otherwise.
     */
    boolean isHdSupported(@Nullable RendererSchemeType rendererScheme);

    /** Checks if HDR content is supported on this device.
     *
     * @return {@code true} if HDR content is supported, {@code false} otherwise.
     */
    boolean isHdrSupported(@Nullable RendererSchemeType rendererScheme);

    /**
     * Checks if HEVC is supported on this device.
     *
     * @return {@code true} if HEVC is supported, {@code false} otherwise.
     */
    boolean isHevcSupported(@Nullable RendererSchemeType rendererScheme);

    /** Checks if UHD content is supported on this device.
     *
     * @return {@code true} if UHD content is supported, {@code false} otherwise.
     */
    boolean isUhdSupported(@Nullable RendererSchemeType rendererScheme);

    /**
     * Checks if multi key decryption is supported on this device.
     *
     * @return {@code true} if multi key decryption is supported, {@code false} otherwise.
     */
    boolean isMultiKeyDecryptionSupported(@Nullable RendererSchemeType rendererScheme, @Nullable ContentType contentType);

    /** Checks if AV1 is supported on this device.
     *
     * @return {@code true} if AV1 is supported, {@code false} otherwise.
     */
    boolean isAv1Supported(@Nullable RendererSchemeType rendererScheme);
}
