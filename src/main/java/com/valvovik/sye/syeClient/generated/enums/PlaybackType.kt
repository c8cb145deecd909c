/*
 * Maps integer playback type codes to enum constants, and parseJsonArray decodes a whole JSON
 * array text element by element through fromValue, while parseValue is the static entry point for
 * Java callers.
 */
package com.valvovik.sye.syeClient.generated.enums

import org.json.JSONArray

/**
 * Type of playback
 */
enum class PlaybackType(val value: Int) {
/**
 * Live playback
 */
  Live(0),
/**
 * Timeshift playback with offsets
 */
  Offset(1),
/**
 * Timeshift playback with utc time
 */
  UtcTime(2);

  companion object {
    /**
     * Codes 0, 1 and 2 give Live, Offset and UtcTime; any other code throws
     * IllegalArgumentException.
     */
    fun fromValue(value: Int): PlaybackType {
      return when (value) {
        0 -> PlaybackType.Live
        1 -> PlaybackType.Offset
        2 -> PlaybackType.UtcTime
        else -> throw IllegalArgumentException("No PlaybackType with value $value")
      }
    }

    @JvmStatic
    fun parseValue(value: Int): PlaybackType {
      return fromValue(value)
    }

    @JvmStatic
    fun <T : MutableCollection<PlaybackType>> parseJsonArray(jsonArray: String, resultContainer: T): T {
      val arr = JSONArray(jsonArray)
      val len = arr.length()
      for (i in 0 until len) {
        // getInt throws JSONException for an element that cannot be read as an int.
        val item = arr.getInt(i)
        resultContainer.add(fromValue(item))
      }
      return resultContainer
    }
  }
}
