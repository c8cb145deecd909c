/*
 * Static queries against Android's display and codec APIs. The default display's HDR capabilities
 * are mapped to the app's HdrFormat values. Its supported modes are tested against the ultra HD
 * resolution band, and the codec list is scanned for a hardware HEVC decoder that accepts 3840 by
 * 2160. Each call asks the system afresh; nothing is cached.
 */
package com.amazon.avod.media.playback.support;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Display;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants.HdrFormat;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Reads what the default display can show (HDR formats, ultra HD modes) and whether a hardware
 * decoder can decode ultra HD.
 */
public final class DisplayModeAndToneMappingEvaluator {
    /**
     * The frame size checked against each decoder in isDecoderUhdCapable.
     */
    private static final int UHD_WIDTH = 3840;
    private static final int UHD_HEIGHT = 2160;

    private DisplayModeAndToneMappingEvaluator() {
    }

    /**
     * @return the HDR formats the default display supports, empty when it supports none
     */
    @Nonnull
    public static ImmutableList<HdrFormat> getSupportedHdrFormats(@Nonnull final Context context) {
        final Display.HdrCapabilities capabilities = getDefaultDisplay(context).getHdrCapabilities();
        final ImmutableList.Builder<HdrFormat> formats = ImmutableList.builder();
        // A display with no HDR capabilities yields an empty list. HDR types other than HDR10 and
        // Dolby Vision, such as HLG, are left out, and a repeated type would be added twice.
        if (capabilities != null) {
            for (final int type : capabilities.getSupportedHdrTypes()) {
                if (type == Display.HdrCapabilities.HDR_TYPE_HDR10) {
                    formats.add(HdrFormat.Hdr10);
                } else if (type == Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION) {
                    formats.add(HdrFormat.DolbyVision);
                }
            }
        }
        return formats.build();
    }

    /**
     * @return true if one of the default display's modes is in the ultra HD band
     */
    public static boolean isDisplayUhdCapable(@Nonnull final Context context) {
        for (final Display.Mode mode : getDefaultDisplay(context).getSupportedModes()) {
            // Width and height are put into landscape order, so a mode reported as 2160 by 3840 is
            // judged as 3840 by 2160.
            final VideoResolution resolution = new VideoResolution(
                    Math.max(mode.getPhysicalWidth(), mode.getPhysicalHeight()),
                    Math.min(mode.getPhysicalWidth(), mode.getPhysicalHeight()), -1.0);
            if (resolution.getResolutionBand() == VideoResolution.ResolutionBand.ULTRA_HD) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if a hardware HEVC decoder supports 3840x2160
     */
    public static boolean isDecoderUhdCapable() {
        for (final MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            // Encoders and software decoders are skipped, so a device with only a software HEVC
            // decoder returns false.
            if (info.isEncoder() || !info.isHardwareAccelerated()) {
                continue;
            }
            for (final String type : info.getSupportedTypes()) {
                // MIME types are compared without regard to case. A decoder that lists HEVC but
                // rejects the UHD size does not stop the scan of later codecs.
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC) && info.getCapabilitiesForType(type)
                        .getVideoCapabilities().isSizeSupported(UHD_WIDTH, UHD_HEIGHT)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nonnull
    private static Display getDefaultDisplay(@Nonnull final Context context) {
        // All three display queries use only the default display; other attached displays are
        // never examined.
        return ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
    }
}
