/*
 * Works out HD, HDR and ultra HD support as a chain of checks. The DRM security level decides HD.
 * HD in turn decides whether the display evaluator is asked for HDR formats. That format list
 * decides HDR support. Ultra HD needs HD, the inherited ultra HD check and a capable decoder.
 */
package com.amazon.avod.media.playback.support;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants.HdrFormat;
import com.amazon.avod.playback.drm.DrmSecurityLevel;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Capability detector of the MediaCodec renderer schemes: on top of the default checks, HD needs
 * hardware-backed DRM (security level 1), and HDR and ultra HD need the display and the hardware
 * decoder to support them.
 */
public class MediaCodecDeviceCapabilityDetector extends DefaultDeviceCapabilityDetector {
    private final MediaSystemSharedContext mContext;
    private final DrmFramework mDrmFramework;

    public MediaCodecDeviceCapabilityDetector(@Nonnull final MediaSystemSharedContext context,
            @Nonnull final DrmFramework drmFramework) {
        super(context);
        mContext = context;
        // Only drmFramework is null-checked here; a null drmFramework throws NullPointerException
        // naming it.
        mDrmFramework = Preconditions.checkNotNull(drmFramework, "drmFramework");
    }

    @Override
    public boolean isHdSupported() {
        return mDrmFramework.getDrmSecurityLevel() == DrmSecurityLevel.LEVEL_1;
    }

    @Nonnull
    @Override
    public ImmutableList<HdrFormat> getSupportedHdrFormats() {
        // Unless HD passes, the display is never queried, so HDR formats are reported only for
        // security level 1.
        final ImmutableList<HdrFormat> formats = isHdSupported()
                ? DisplayModeAndToneMappingEvaluator.getSupportedHdrFormats(mContext.getAppContext())
                : ImmutableList.<HdrFormat>of();
        // An empty list becomes [None], so callers always get a non-empty list; with HD off the
        // result is [None].
        return formats.isEmpty() ? ImmutableList.of(HdrFormat.None) : formats;
    }

    @Override
    public boolean isHdrSupported() {
        // False whenever the list holds None, which includes every case where no format was found.
        return !getSupportedHdrFormats().contains(HdrFormat.None);
    }

    @Override
    public boolean isUhdSupported() {
        // The checks short-circuit left to right, so the decoder is asked only after the DRM and
        // inherited checks pass.
        return isHdSupported() && super.isUhdSupported() && DisplayModeAndToneMappingEvaluator.isDecoderUhdCapable();
    }
}
