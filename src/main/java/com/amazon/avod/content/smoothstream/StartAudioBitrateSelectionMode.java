package com.amazon.avod.content.smoothstream;

/**
 * Start audio bitrate selection mode.
 */
public enum StartAudioBitrateSelectionMode {
    /** Based on audio format. */
    AUDIO_FORMAT_BASED,

    /** Based on fixed start bitrates. */
    FIXED,

    /** Based on network history. */
    NETWORK_HISTORY_BASED;
}
