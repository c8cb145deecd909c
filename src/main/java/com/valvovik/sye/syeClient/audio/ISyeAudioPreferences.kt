/*
 * SyePlayer.setAudioPreferences copies these three values rather than keeping the caller's object.
 */
package com.valvovik.sye.syeClient.audio

/**
 * Which audio track the player picks: language, codec and channel count.
 */
interface ISyeAudioPreferences {
    var language: String
    var codec: SyeAudioCodec
    var channels: Int
}
