package com.amazon.avod.media.service;

/**
 * Specification of the HDR format supported by player.
 */
public enum PlaybackResourceServiceConstants$HdrFormat {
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
