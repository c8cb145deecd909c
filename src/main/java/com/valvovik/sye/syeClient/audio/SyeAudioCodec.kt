/*
 * Fixed integer codes: Undefined is 0, and the named codecs take 1 to 3.
 */
package com.valvovik.sye.syeClient.audio

/**
 * Audio codec of a track or stream. Values match [com.valvovik.sye.syeClient.generated.enums.GeneratedAudioCodec].
 */
enum class SyeAudioCodec(val value: Int) {
    Undefined(0),
    AAC(1),
    EC3(2),
    AC3(3)
}
