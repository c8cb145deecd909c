/*
 * GeneratedSwitchMode numbers the same two constants as 0 and 1.
 */
package com.valvovik.sye.syeClient.audio

/**
 * How an audio track change is carried out: by restarting playback or by switching in place.
 */
enum class SyeAudioTrackSwitchMode {
    NewPlay,
    TrackChange
}
