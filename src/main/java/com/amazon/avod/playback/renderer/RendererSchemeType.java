package com.amazon.avod.playback.renderer;

import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * Enum to represent the Renderer schemes currently supported.
 */
public enum RendererSchemeType {
    /**
     * OMXIL renderer scheme, with hardware decoding and hardware DRM.
     */
    OMXIL("OMX", true, true),
    /**
     * MediaCodec + MediaDrm renderer scheme, with hardware decoding and hardware DRM.
     */
    MEDIACODEC_MEDIADRM("MCMD", true, true),
    /**
     * MediaCodec + software PlayReady renderer scheme, with hardware decoding and software DRM.
     */
    MEDIACODEC_SOFTWAREPLAYREADY("MCPR", true, false),
    /**
     * TelviNex renderer scheme, with software decoding and software DRM.
     */
    VISUAL_ON("VO", false, false),
    /**
     * SYE renderer scheme, with hardware decoding and software DRM.
     */
    SYE("SYE", true, false),
    /**
     * Neither this nor SYE has a branch below, so fromSchemeString never returns them.
     */
    GENERIC("TEST", false, false);

    private final String mShorthand;

    private final boolean mIsHardwareDecoder;
    private final boolean mIsHardwareDrm;

    RendererSchemeType(final String shorthand, final boolean isHardwareDecoder, final boolean isHardwareDrm) {
        mShorthand = Preconditions.checkNotNull(shorthand, "shorthand");
        mIsHardwareDecoder = isHardwareDecoder;
        mIsHardwareDrm = isHardwareDrm;
    }

    /**
     * Parse a RendererScheme type from the given string. This function
     * will do any string trimming and leverage case-insensitive involved
     * in performing comparisons.
     *
     * @param rendererSchemeStr String representation of a RendererScheme type.
     * @return Optional containing {@link RendererSchemeType} enum associated with given string if found, otherwise absent.
     */
    public static Optional<RendererSchemeType> fromSchemeString(final String rendererSchemeStr) {
        if (rendererSchemeStr == null) {
            DLog.warnf("Input scheme string was null, returning absent!");
            return Optional.absent();
        }

        final String trimmedRendererSchemeStr = rendererSchemeStr.trim();
        // Compares against toString(), which is name(), not the shorthand. " mediacodec_mediadrm "
        // parses, but "MCMD" does not.
        if (trimmedRendererSchemeStr.equalsIgnoreCase(OMXIL.toString())) {
            return Optional.of(OMXIL);
        } else if (trimmedRendererSchemeStr.equalsIgnoreCase(MEDIACODEC_MEDIADRM.toString())) {
            return Optional.of(MEDIACODEC_MEDIADRM);
        } else if (trimmedRendererSchemeStr.equalsIgnoreCase(MEDIACODEC_SOFTWAREPLAYREADY.toString())) {
            return Optional.of(MEDIACODEC_SOFTWAREPLAYREADY);
        } else if (trimmedRendererSchemeStr.equalsIgnoreCase(VISUAL_ON.toString())) {
            return Optional.of(VISUAL_ON);
        }

        // Logs the input before trimming.
        DLog.warnf("No matching Renderer scheme type found for: %s, returning absent!", rendererSchemeStr);
        return Optional.absent();
    }

    /**
     * Get the short-hand representation of this {@link RendererSchemeType}
     */
    public String getShorthand() {
        return mShorthand;
    }

    /**
     * Check if this {@link RendererSchemeType} is hardware accelerated (eg. includes
     * at least hardware decoding or DRM capabilities).
     */
    public boolean isHardwareAccelerated() {
        // True if either part is hardware. MEDIACODEC_SOFTWAREPLAYREADY and SYE count even with
        // software DRM; only VISUAL_ON and GENERIC return false.
        return mIsHardwareDecoder || mIsHardwareDrm;
    }

    /**
     * Checks if this {@link RendererSchemeType} has hardware DRM capabilities.
     */
    public boolean isHardwareDrm() {
        return mIsHardwareDrm;
    }

    @Override
    public String toString() {
        // fromSchemeString depends on this being name(). Changing it changes which strings parse.
        return name();
    }
}
