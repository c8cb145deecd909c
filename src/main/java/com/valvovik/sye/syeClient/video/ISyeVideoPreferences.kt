/*
 * Declares writable bitrate and height caps set on one player.
 */
package com.valvovik.sye.syeClient.video

/**
 * Per-player video preferences; 0 means no preference.
 */
interface ISyeVideoPreferences {
    var maxBitrate: Int
    var maxHeight: Int
}
