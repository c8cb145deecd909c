/*
 * Groups three enums that describe what the player can play: HDR format, frame-rate tier and
 * maximum resolution tier. For HDR, None means no HDR, and capability detection also uses it as
 * the sole entry when no HDR format is found. Each enum's constants are declared in a fixed order,
 * which values() and ordinal() follow.
 */
package com.amazon.avod.media.service;

/**
 * Values the playback resource service takes to describe what the player supports.
 */
public final class PlaybackResourceServiceConstants {
    /**
     * Private and empty, so the class is never instantiated and serves only as a namespace for the
     * nested enums.
     */
    private PlaybackResourceServiceConstants() {
    }

    /**
     * Specification of the HDR format supported by player.
     */
    public enum HdrFormat {
        /**
         * Indicates that player DOES NOT support HDR content.
         */
        None,

        /**
         * Indicates that player supports Hdr10 content.
         */
        Hdr10,

        /**
         * Represents DolbyVision HDR format supported by player.
         */
        DolbyVision,
    }

    /**
     * Specification of video frame rate supported by player.
     */
    public enum VideoFrameRate {
        /**
         * Represents highest frame rate support on the device.
         */
        High,

        /**
         * Represents standard frame rate support on the device.
         */
        Standard,

        /**
         * Represents low frame rate support on the device.
         */
        Low
    }

    /**
     * Specification of the maximum video resolution supported by player.
     */
    public enum VideoQuality {
        /**
         * Indicates that player supports standard definition(SD) videos only.
         */
        SD,

        /**
         * Indicates that player supports up to high definition(HD) content only.
         */
        HD,
        /**
         * Indicates that player supports ultra high definition(UHD) content.
         */
        UHD,
    }
}
