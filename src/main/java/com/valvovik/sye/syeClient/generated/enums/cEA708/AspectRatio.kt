/*
 * Decodes integer aspect ratio codes into enum constants, one at a time through fromValue or from
 * a JSON array text through parseJsonArray.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708

import org.json.JSONArray

/**
 * Video aspect ratio.
 */
enum class AspectRatio(val value: Int) {
/**
 * 16:9 aspect ratio.
 */
  Aspect_16_9(0),
/**
 * 4:3 aspect ratio.
 */
  Aspect_4_3(1);

  companion object {
    /**
     * Only 0 and 1 are accepted; every other code throws IllegalArgumentException.
     */
    fun fromValue(value: Int): AspectRatio {
      return when (value) {
        0 -> AspectRatio.Aspect_16_9
        1 -> AspectRatio.Aspect_4_3
        else -> throw IllegalArgumentException("No AspectRatio with value $value")
      }
    }

    @JvmStatic
    fun parseValue(value: Int): AspectRatio {
      return fromValue(value)
    }

    @JvmStatic
    fun <T : MutableCollection<AspectRatio>> parseJsonArray(jsonArray: String, resultContainer: T): T {
      // Malformed JSON text throws JSONException here, before anything is added to
      // resultContainer.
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
