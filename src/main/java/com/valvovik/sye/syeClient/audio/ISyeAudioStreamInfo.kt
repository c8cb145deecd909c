/*
 * Read-only values passed to IAudioTrackListener.onAudioStreamChange; the codec fields use this
 * package's enums.
 */
package com.valvovik.sye.syeClient.audio

/**
 * The audio stream currently playing.
 */
interface ISyeAudioStreamInfo {
    val language: String
    val languageDescription: String
    val codec: SyeAudioCodec
    val codecProfile: SyeAudioCodecProfile
    val numChannels: Int
    val sampleRate: Int
}
