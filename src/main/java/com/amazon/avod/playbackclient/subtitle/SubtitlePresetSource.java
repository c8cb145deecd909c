package com.amazon.avod.playbackclient.subtitle;

/**
 * Describes source of subtitle presets.
 */
public enum SubtitlePresetSource {
    /**
     * This source is used for service side subtitle preferences.
     */
    AIV_SERVICE,

    /**
     * This source is used for device subtitle preferences.
     */
    DEVICE,

    /**
     * This source is used for Client side subtitle preferences (app preferences)
     */
    CLIENT
}
