/*
 * Carries four fixed flags for a renderer. All fields are public and final, so an instance cannot
 * change once built and one object such as NONE can be shared freely.
 */
package com.amazon.avod.media.playback.support;

/**
 * What a video renderer can do beyond plain playback.
 */
public class RendererCapabilities {
    /** Reported before a renderer exists, and by renderers that report nothing. */
    public static final RendererCapabilities NONE = new RendererCapabilities(false, false, false, false);

    /**
     * Only the last two flags have getters; the first two are read straight from the fields.
     */
    public final boolean mIsVideoSupported;
    public final boolean mIsVideoSurfaceHotSwapSupported;
    public final boolean mIsBackgroundAudioPlaybackSupported;
    public final boolean mIsPlaybackSpeedAdjustmentSupported;

    /**
     * All four arguments are booleans, so a swapped pair still compiles; the order is video,
     * surface hot swap, background audio, speed adjustment.
     */
    public RendererCapabilities(final boolean isVideoSupported,
            final boolean isVideoSurfaceHotSwapSupported,
            final boolean isBackgroundAudioPlaybackSupported,
            final boolean isPlaybackSpeedAdjustmentSupported) {
        mIsVideoSupported = isVideoSupported;
        mIsVideoSurfaceHotSwapSupported = isVideoSurfaceHotSwapSupported;
        mIsBackgroundAudioPlaybackSupported = isBackgroundAudioPlaybackSupported;
        mIsPlaybackSpeedAdjustmentSupported = isPlaybackSpeedAdjustmentSupported;
    }

    public boolean isBackgroundAudioPlaybackSupported() {
        return mIsBackgroundAudioPlaybackSupported;
    }

    public boolean isPlaybackSpeedAdjustmentSupported() {
        return mIsPlaybackSpeedAdjustmentSupported;
    }
}
