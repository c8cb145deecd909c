/*
 * All five values are read-write, so an implementation can be adjusted in place.
 */
package com.valvovik.sye.syeClient.audio

/**
 * Audio track selection settings.
 */
interface ISyeAudioSettings {
    var preferredChannels: Int
    var preferredBitrate: Int
    var preferredLanguage: String
    var preferredCodec: SyeAudioCodec
    var switchMode: SyeAudioTrackSwitchMode
}
