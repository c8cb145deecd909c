package com.amazon.avod.media.service;

/**
 * Specification of video frame rate supported by player.
 */
public enum PlaybackResourceServiceConstants$VideoFrameRate {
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
