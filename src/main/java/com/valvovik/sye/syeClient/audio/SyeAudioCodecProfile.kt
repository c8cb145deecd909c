/*
 * Fixed integer codes: Undefined is 0, and the named profiles take 1 to 3.
 */
package com.valvovik.sye.syeClient.audio

/**
 * Audio codec profile of a track or stream. Values match
 * [com.valvovik.sye.syeClient.generated.enums.AudioCodecProfile].
 */
enum class SyeAudioCodecProfile(val value: Int) {
    Undefined(0),
    AAC_LC(1),
    EC3_Atmos(2),
    EC3(3)
}
