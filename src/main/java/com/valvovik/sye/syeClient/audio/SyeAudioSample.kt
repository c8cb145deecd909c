/*
 * Carries one audio sample's bytes together with a discontinuity flag, channel count, sample rate,
 * local time in microseconds and origin, and maps its integer codec to an AudioCodecType when the
 * object is constructed. The companion helpers read that mapped codec to pick an Android
 * AudioFormat encoding constant and a MIME type string.
 */
package com.valvovik.sye.syeClient.audio

import android.media.AudioFormat
import app.codec.type.AudioCodecType

class SyeAudioSample(
    val isDiscontinuity: Boolean,
    val codec: Int,
    val numChannels: Int,
    val sampleRates: Int,
    val localTimeMicros: Long,
    val origin: String,
    val data: ByteArray
) {

    /**
     * This is evaluated in the constructor, so an unknown codec such as 3 makes creating the
     * sample itself throw IllegalArgumentException.
     */
    val audioCodec: AudioCodecType = when (codec) {
        0 -> AudioCodecType.Undefined
        1 -> AudioCodecType.AAC
        2 -> AudioCodecType.EC3
        else -> throw IllegalArgumentException("No AudioCodec with value $codec")
    }

    companion object {

        @JvmStatic
        fun getAudioFormat(syeAudioSample: SyeAudioSample): Int {
            return when (syeAudioSample.audioCodec) {
                // AAC maps to the 16-bit PCM encoding, while EC3 keeps the E-AC-3 encoding, and
                // Undefined falls through to ENCODING_DEFAULT.
                AudioCodecType.AAC -> AudioFormat.ENCODING_PCM_16BIT
                AudioCodecType.EC3 -> AudioFormat.ENCODING_E_AC3
                else -> AudioFormat.ENCODING_DEFAULT
            }
        }

        @JvmStatic
        fun getMimeType(syeAudioSample: SyeAudioSample): String? {
            // Undefined yields null, so callers must handle a sample without a MIME type.
            return when (syeAudioSample.audioCodec) {
                AudioCodecType.EC3 -> "audio/raw"
                AudioCodecType.AAC -> "audio/mp4a-latm"
                else -> null
            }
        }
    }
}
