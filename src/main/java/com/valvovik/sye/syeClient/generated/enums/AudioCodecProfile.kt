/*
 * Converts integer audio codec profile codes into enum constants, singly through fromValue or from
 * a JSON array text through parseJsonArray, while parseValue only forwards to fromValue.
 */
package com.valvovik.sye.syeClient.generated.enums

import org.json.JSONArray

/**
 * The audio codec profile.
 */
enum class AudioCodecProfile(val value: Int) {
/**
 * Undefined.
 */
  Undefined(0),
/**
 * AAC-LC (Low Complexity).
 */
  AAC_LC(1),
/**
 * Dolby E-AC3 + JOC.
 */
  EC3_Atmos(2),
/**
 * Dolby E-AC3.
 */
  EC3(3);

  companion object {
    /**
     * Decodes by explicit match on the code, not by ordinal; any code outside 0..3 throws
     * IllegalArgumentException.
     */
    fun fromValue(value: Int): AudioCodecProfile {
      return when (value) {
        0 -> AudioCodecProfile.Undefined
        1 -> AudioCodecProfile.AAC_LC
        2 -> AudioCodecProfile.EC3_Atmos
        3 -> AudioCodecProfile.EC3
        else -> throw IllegalArgumentException("No AudioCodecProfile with value $value")
      }
    }

    @JvmStatic
    fun parseValue(value: Int): AudioCodecProfile {
      return fromValue(value)
    }

    /**
     * Example: "[1,3]" adds AAC_LC then EC3; if a later element fails, the elements already
     * decoded stay in the container.
     */
    @JvmStatic
    fun <T : MutableCollection<AudioCodecProfile>> parseJsonArray(jsonArray: String, resultContainer: T): T {
      val arr = JSONArray(jsonArray)
      val len = arr.length()
      for (i in 0 until len) {
        val item = arr.getInt(i)
        resultContainer.add(fromValue(item))
      }
      return resultContainer
    }
  }
}
