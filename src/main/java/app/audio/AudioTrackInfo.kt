/*
 * Parses a JSON array of audio tracks in two passes. First, each non-null entry becomes an
 * app.codec.AudioTrackInfo; then each of those is mapped to this class, with codec and profile
 * converted to the Sye types.
 */
package app.audio

import app.util.toSyeCodec
import app.util.toSyeCodecProfile
import com.valvovik.sye.syeClient.audio.ISyeAudioTrack
import com.valvovik.sye.syeClient.audio.SyeAudioCodec
import com.valvovik.sye.syeClient.audio.SyeAudioCodecProfile
import org.json.JSONArray
import org.json.JSONException

class AudioTrackInfo(
    override val language: String,
    override val languageDescription: String,
    override val numChannels: Int,
    override val audioCodec: SyeAudioCodec,
    override val audioCodecProfile: SyeAudioCodecProfile,
    override val codecName: String) : ISyeAudioTrack {

    companion object Parser {

        /**
         * Parses a JSON array of audio tracks into track info objects.
         */
        fun parseTracks(jsonString: String): List<ISyeAudioTrack> {
            val trackInfos = try {
                val jsonTracks = JSONArray(jsonString)
                val parsed = ArrayList<app.codec.AudioTrackInfo>(jsonTracks.length())
                for (i in 0 until jsonTracks.length()) {
                    val jsonTrackString = jsonTracks.get(i).toString()
                    // JSON null entries print as "null" and are skipped, so the result can be
                    // shorter than the array.
                    val trackInfo = if (jsonTrackString == "null") {
                        null
                    } else {
                        try {
                            app.codec.AudioTrackInfo(jsonTrackString)
                        } catch (e: JSONException) {
                            // Any bad entry fails the whole call with an unchecked
                            // RuntimeException. The outer catch takes only JSONException, so this
                            // exception passes through unchanged.
                            throw RuntimeException(e)
                        }
                    }
                    if (trackInfo != null) {
                        parsed.add(trackInfo)
                    }
                }
                parsed
            } catch (e: JSONException) {
                throw RuntimeException(e)
            }

            return trackInfos.map {
                AudioTrackInfo(it.language,
            it.languageDescription,
            it.numChannels,
            it.codec.toSyeCodec(),
            it.codecProfile.toSyeCodecProfile(),
            it.codec.toSyeCodec().name)
            }.toList()

        }
    }
}
