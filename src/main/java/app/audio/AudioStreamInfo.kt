/*
 * Holds one audio stream's description and builds it from a JSON stream-change message through an
 * extension on the empty Factory companion.
 */
package app.audio

import com.valvovik.sye.syeClient.audio.ISyeAudioStreamInfo
import com.valvovik.sye.syeClient.audio.SyeAudioCodec
import com.valvovik.sye.syeClient.audio.SyeAudioCodecProfile
import app.util.toSyeCodec
import app.util.toSyeCodecProfile

class AudioStreamInfo(
    override val language: String,
    override val languageDescription: String,
    override val codec: SyeAudioCodec,
    override val codecProfile: SyeAudioCodecProfile,
    override val numChannels: Int,
    override val sampleRate: Int,) : ISyeAudioStreamInfo {

    companion object Factory
}

/**
 * Reads a stream change as the client sends it: a track object (see [app.codec.AudioTrackInfo])
 * plus "sampleRate".
 */
fun AudioStreamInfo.Factory.parseJson(json: String): AudioStreamInfo {
    val track = app.codec.AudioTrackInfo(json)
    // The sample rate comes from a second parse of the same string, and a missing "sampleRate" key
    // throws JSONException.
    return AudioStreamInfo(track.language, track.languageDescription, track.codec.toSyeCodec(),
        track.codecProfile.toSyeCodecProfile(), track.numChannels, org.json.JSONObject(json).getInt("sampleRate"))
}
