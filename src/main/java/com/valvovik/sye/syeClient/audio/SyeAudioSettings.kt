/*
 * Holds audio track preferences together with what the device can play, and converts them to and
 * from a JSON string. A settings object can be built from plain values, from values plus codec,
 * channel and track data, or by parsing JSON, where a null string keeps every default.
 * readFromAudioCapabilities replaces the channel limit and codec list with values taken from the
 * platform's audio encodings. toJson writes the same keys the JSON constructor reads, routing the
 * switch mode and preferred codec through the generated enums.
 */
package com.valvovik.sye.syeClient.audio

import android.media.AudioFormat
import app.util.toSyeAudioCodec
import com.valvovik.sye.syeClient.generated.enums.GeneratedAudioCodec
import com.valvovik.sye.syeClient.generated.enums.GeneratedSwitchMode
import org.json.JSONArray
import org.json.JSONObject

class SyeAudioSettings(
  override var preferredChannels: Int = 0,

  override var preferredBitrate: Int = 0,

  override var preferredLanguage: String = "",

  override var preferredCodec: SyeAudioCodec = SyeAudioCodec.Undefined,

  override var switchMode: SyeAudioTrackSwitchMode = SyeAudioTrackSwitchMode.TrackChange,
) : ISyeAudioSettings {

  /**
   * Neither toJson nor the JSON constructor touches this value, so it is set only by the longer
   * constructor or by direct assignment.
   */
  var trackId: Long = 0
  /**
   * Defaults to AAC only, until a constructor or readFromAudioCapabilities replaces it.
   */
  var supportedCodecs: List<GeneratedAudioCodec> = listOf(GeneratedAudioCodec.AAC)
  var maxChannels: Int = 0

  /**
   * Delegates the preference fields to the primary constructor, then overwrites the three
   * capability fields it does not take.
   */
  constructor(
    preferredChannels: Int = 0,
    preferredBitrate: Int = 0,
    preferredLanguage: String = "",
    preferredCodec: SyeAudioCodec = SyeAudioCodec.Undefined,
    switchMode: SyeAudioTrackSwitchMode = SyeAudioTrackSwitchMode.TrackChange,
    supportedCodecs: List<GeneratedAudioCodec>,
    maxChannels: Int,
    trackId: Long,
  ) : this(preferredChannels, preferredBitrate, preferredLanguage, preferredCodec, switchMode) {
    this.supportedCodecs = supportedCodecs
    this.maxChannels = maxChannels
    this.trackId = trackId
  }

  constructor(json: String?) : this() {
    // A missing key makes getInt or getString throw, so a partial object fails instead of mixing
    // parsed values with defaults.
    if (json != null) {
      val obj = JSONObject(json)
      maxChannels = obj.getInt("maxChannels")
      preferredBitrate = obj.getInt("preferredBitrate")
      preferredChannels = obj.getInt("preferredChannels")
      preferredCodec = GeneratedAudioCodec.fromValue(obj.getInt("preferredCodec")).toSyeAudioCodec()
      preferredLanguage = obj.getString("preferredLanguage")
      // The array is read back through getString and then passed to the generated parser.
      supportedCodecs = GeneratedAudioCodec.fromJsonArray(obj.getString("supportedCodecs"), ArrayList())
      val switchModeValue = obj.getInt("switchMode")
      // The stored integer goes through two steps: 0 or 1 picks a generated mode, and that mode
      // picks the public one; any other number throws.
      val generatedSwitchMode =
        when (switchModeValue) {
          0 -> GeneratedSwitchMode.NewPlay
          1 -> GeneratedSwitchMode.TrackChange
          else -> throw IllegalArgumentException("No AudioTrackSwitchMode with value $switchModeValue")
        }
      switchMode =
        when (generatedSwitchMode) {
          GeneratedSwitchMode.NewPlay -> SyeAudioTrackSwitchMode.NewPlay
          GeneratedSwitchMode.TrackChange -> SyeAudioTrackSwitchMode.TrackChange
          else -> throw RuntimeException("Unknown AudioTrackSwitchMode [${generatedSwitchMode.name}]")
        }
    }
  }

  fun readFromAudioCapabilities(audioCapabilities: AudioCapabilities) {
    maxChannels = audioCapabilities.maxChannels
    // PCM and unknown encodings all become AAC, and distinct removes repeats, so [PCM_16BIT,
    // PCM_FLOAT, AC3] gives [AAC, AC3]. An empty encodings list leaves an empty codec list.
    supportedCodecs = audioCapabilities.encodings
      .map {
        when (it) {
          AudioFormat.ENCODING_PCM_16BIT -> GeneratedAudioCodec.AAC
          AudioFormat.ENCODING_PCM_8BIT -> GeneratedAudioCodec.AAC
          AudioFormat.ENCODING_PCM_FLOAT -> GeneratedAudioCodec.AAC
          AudioFormat.ENCODING_AC3 -> GeneratedAudioCodec.AC3
          AudioFormat.ENCODING_E_AC3 -> GeneratedAudioCodec.EC3
          else -> GeneratedAudioCodec.AAC
        }
      }
      .distinct()
  }

  fun toJson(): String {
    val obj = JSONObject()
    obj.put("maxChannels", maxChannels)
    obj.put("preferredBitrate", preferredBitrate)
    obj.put("preferredChannels", preferredChannels)
    // Written as the codec's integer value, which the JSON constructor reads with getInt.
    obj.put("preferredCodec", preferredCodec.value)
    obj.put("preferredLanguage", preferredLanguage)
    val jsonArray =
      JSONArray(
        supportedCodecs.map {
          it.jsonName
        }
      )
    obj.put("supportedCodecs", jsonArray)
    val currentSwitchMode = switchMode
    val generatedSwitchMode =
      when (currentSwitchMode) {
        SyeAudioTrackSwitchMode.NewPlay -> GeneratedSwitchMode.NewPlay
        SyeAudioTrackSwitchMode.TrackChange -> GeneratedSwitchMode.TrackChange
        else -> throw RuntimeException("Unknown SyeAudioTrackSwitchMode [${currentSwitchMode.name}]")
      }
    // Stored as the generated enum's value, the number the JSON constructor reads back.
    val switchModeString = generatedSwitchMode.value
    obj.put("switchMode", switchModeString)
    return obj.toString()
  }

  /**
   * Prints only the preference fields, not trackId, maxChannels or supportedCodecs, and leaves a
   * trailing space.
   */
  override fun toString(): String {
    return buildString {
      append("preferredChannels=[$preferredChannels] ")
      append("preferredBitrate=[$preferredBitrate] ")
      append("preferredLanguage=[$preferredLanguage] ")
      append("preferredCodec=[${preferredCodec.name}] ")
      append("switchMode=[${switchMode.name}] ")
    }
  }

  companion object
}
