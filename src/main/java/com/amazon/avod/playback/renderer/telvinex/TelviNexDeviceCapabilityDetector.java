/*
 * Narrows the default detector's answers to what the software renderer decodes: each override
 * returns a constant, so these answers never depend on the device's hardware.
 */
package com.amazon.avod.playback.renderer.telvinex;

import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.playback.support.DefaultDeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.PlaybackSupportInfo;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Capabilities of the software renderer, whose decoders live in the native libraries that the
 * given loader loads: AVC video in SD and AAC audio only, so HD, ultra HD, HDR, HEVC, AV1 and
 * Dolby audio are not offered. Capability, bitrate ceiling, HDR and multi-key answers are the
 * default detector's.
 */
public class TelviNexDeviceCapabilityDetector extends DefaultDeviceCapabilityDetector {
    private final PlaybackNativeLibrariesLoader mLibrariesLoader;

    public TelviNexDeviceCapabilityDetector(@Nonnull final MediaSystemSharedContext context,
            @Nonnull final PlaybackNativeLibrariesLoader librariesLoader) {
        // The shared context goes to the default detector, which answers everything not overridden
        // here.
        super(context);
        mLibrariesLoader = Preconditions.checkNotNull(librariesLoader, "librariesLoader");
    }

    @Nonnull
    @Override
    public PlaybackSupportInfo getPlaybackSupportInfo() {
        // Software support is reported whatever the hardware offers.
        return PlaybackSupportInfo.SUPPORTED_SOFTWARE;
    }

    @Nonnull
    @Override
    public List<String> getSupportedAudioCodecs() {
        // One-entry immutable list holding only AACL's fourCC.
        return ImmutableList.of(AudioStreamType.AACL.fourCC);
    }

    @Override
    public boolean isAv1Supported() {
        return false;
    }

    @Override
    public boolean isDolbyDigitalPlusSupported() {
        // Both Dolby answers are false, so only the AAC audio listed above is offered.
        return false;
    }

    @Override
    public boolean isDolbyDigitalPlusWithAtmosSupported() {
        return false;
    }

    @Override
    public boolean isHdSupported() {
        // Keeping HD off caps video at SD.
        return false;
    }

    @Override
    public boolean isHevcSupported() {
        return false;
    }

    @Override
    public boolean isUhdSupported() {
        // Ultra HD is off as well, consistent with HD being off.
        return false;
    }
}
