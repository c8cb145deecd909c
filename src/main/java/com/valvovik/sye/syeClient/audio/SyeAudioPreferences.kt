/*
 * Holds an audio language, codec and channel count and converts them to and from a flat JSON
 * object keyed "language", "codec" and "channels". toJson writes the codec as its numeric value.
 * parseJson reads that integer back, maps 0, 1 or 2 to an AudioCodecType and converts it with
 * toSyeCodec before building the object, so the two methods must agree on that number.
 */
package com.valvovik.sye.syeClient.audio

import app.codec.type.AudioCodecType
import app.util.toSyeCodec
import org.json.JSONException
import org.json.JSONObject

class SyeAudioPreferences(
    override var language: String,
    override var codec: SyeAudioCodec,
    override var channels: Int
) : ISyeAudioPreferences {

    /**
     * Creates a JSON string from the object fields.
     */
    fun toJson(): String {
        return JSONObject().apply {
            put("language", language)
            // The codec goes out as its integer value, because parseJson reads it back with getInt
            // and matches only 0, 1 and 2.
            put("codec", codec.value)
            put("channels", channels)
        }.toString()
    }

    companion object {
        /**
         * Creates an object from a JSON string.
         */
        @JvmStatic
        fun parseJson(jsonString: String): SyeAudioPreferences {
            return try {
                JSONObject(jsonString).run {
                    val language = getString("language")
                    val codecValue = getInt("codec")
                    // An unknown number such as 3 throws IllegalArgumentException, which is not a
                    // JSONException and so leaves the catch below unwrapped.
                    val audioCodec = when (codecValue) {
                        0 -> AudioCodecType.Undefined
                        1 -> AudioCodecType.AAC
                        2 -> AudioCodecType.EC3
                        else -> throw IllegalArgumentException("No AudioCodec with value $codecValue")
                    }
                    SyeAudioPreferences(
                        language = language,
                        codec = audioCodec.toSyeCodec(),
                        channels = getInt("channels")
                    )
                }
            } catch (e: JSONException) {
                // A missing key or a wrongly typed value, such as a string for "channels", arrives
                // here and is rethrown wrapped in an unchecked RuntimeException.
                throw RuntimeException(e)
            }
        }
    }
}
