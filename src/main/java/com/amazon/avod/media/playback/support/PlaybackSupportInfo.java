/*
 * Pairs each support level with two fixed flags read through the getters. Both constants report
 * playback as supported, so only isPlaybackSustainable tells hardware from software.
 */
package com.amazon.avod.media.playback.support;

/**
 * How well the device can play video: whether playback works at all and whether it keeps up.
 */
public enum PlaybackSupportInfo {
    /** Playback is decoded in hardware, which keeps up with the stream. */
    SUPPORTED_HARDWARE(true, true),
    /** Playback is decoded in software, which may not keep up with the stream. */
    SUPPORTED_SOFTWARE(true, false);

    /**
     * Both flags are set once per constant in the constructor and never change afterwards.
     */
    private final boolean mIsPlaybackSupported;
    private final boolean mIsPlaybackSustainable;

    PlaybackSupportInfo(final boolean isPlaybackSupported, final boolean isPlaybackSustainable) {
        mIsPlaybackSupported = isPlaybackSupported;
        mIsPlaybackSustainable = isPlaybackSustainable;
    }

    public boolean isPlaybackSupported() {
        return mIsPlaybackSupported;
    }

    public boolean isPlaybackSustainable() {
        return mIsPlaybackSustainable;
    }
}
