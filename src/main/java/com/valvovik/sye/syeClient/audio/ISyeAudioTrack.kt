/*
 * Read-only entries, one per offered track, in the list that
 * IAudioTrackListener.onAvailableAudioTracks receives.
 */
package com.valvovik.sye.syeClient.audio

/**
 * An audio track offered by the channel.
 */
interface ISyeAudioTrack {
    val language: String
    val languageDescription: String
    val numChannels: Int
    val audioCodec: SyeAudioCodec
    val audioCodecProfile: SyeAudioCodecProfile
    val codecName: String
}
