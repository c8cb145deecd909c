/*
 * Parses one audio track's JSON description into immutable properties in the constructor, so a
 * missing key or a wrong value type makes construction fail with a JSONException.
 */
package app.codec

import app.codec.type.AudioCodecType
import com.valvovik.sye.syeClient.generated.enums.AudioCodecProfile
import org.json.JSONObject

class AudioTrackInfo(json: String) {
    val language: String
    val languageDescription: String
    val codec: AudioCodecType
    val codecProfile: AudioCodecProfile
    val numChannels: Int

    init {
        val jsonObject = JSONObject(json)
        this.language = jsonObject.getString("language")
        this.languageDescription = jsonObject.getString("languageDescription")
        // Codec arrives as an integer: 0, 1 and 2 map to Undefined, AAC and EC3, and any other
        // value, such as 3, throws instead of falling back to a default.
        this.codec = when (val codecInt = jsonObject.getInt("codec")) {
            0 -> AudioCodecType.Undefined
            1 -> AudioCodecType.AAC
            2 -> AudioCodecType.EC3
            else -> throw IllegalArgumentException("No AudioCodec with value $codecInt")
        }
        this.codecProfile = AudioCodecProfile.fromValue(jsonObject.getInt("codecProfile"))
        this.numChannels = jsonObject.getInt("numChannels")
    }
}
