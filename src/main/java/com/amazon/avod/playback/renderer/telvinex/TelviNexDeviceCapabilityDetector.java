package com.amazon.avod.playback.renderer.telvinex;

import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.playback.support.DefaultDeviceCapabilityDetector;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.PlaybackSupportInfo;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants.HdrFormat;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Capabilities of the software renderer, whose decoders live in the native libraries that the
 * given loader loads: AVC video in SD and AAC audio only, so HD, ultra HD, HDR, HEVC, AV1 and
 * Dolby audio are not offered.
 */
public class TelviNexDeviceCapabilityDetector implements DeviceCapabilityDetector {
    private final PlaybackNativeLibrariesLoader mLibrariesLoader;

    public TelviNexDeviceCapabilityDetector(@Nonnull final PlaybackNativeLibrariesLoader librariesLoader) {
        mLibrariesLoader = Preconditions.checkNotNull(librariesLoader, "librariesLoader");
    }

    @Nonnull
    @Override
    public DeviceCapability getDeviceCapability() {
        return DefaultDeviceCapabilityDetector.DEFAULT_DEVICE_CAPABILITY_INSTANCE;
    }

    @Override
    public int getHighestSustainableBitrate() {
        return Integer.MAX_VALUE;
    }

    @Nonnull
    @Override
    public PlaybackSupportInfo getPlaybackSupportInfo() {
        return PlaybackSupportInfo.SUPPORTED_SOFTWARE;
    }

    @Nonnull
    @Override
    public List<String> getSupportedAudioCodecs() {
        return ImmutableList.of(AudioStreamType.AACL.fourCC);
    }

    @Nonnull
    @Override
    public ImmutableList<HdrFormat> getSupportedHdrFormats() {
        return ImmutableList.of(HdrFormat.None);
    }

    @Override
    public boolean isAv1Supported() {
        return false;
    }

    @Override
    public boolean isDolbyDigitalPlusSupported() {
        return false;
    }

    @Override
    public boolean isDolbyDigitalPlusWithAtmosSupported() {
        return false;
    }

    @Override
    public boolean isHdSupported() {
        return false;
    }

    @Override
    public boolean isHdrSupported() {
        return false;
    }

    @Override
    public boolean isHevcSupported() {
        return false;
    }

    @Override
    public boolean isMultiKeyDecryptionSupported(@Nonnull final ContentType contentType) {
        return false;
    }

    @Override
    public boolean isUhdSupported() {
        return false;
    }
}
