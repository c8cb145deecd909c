/*
 * Maps each codec both ways between its integer value and its lower-case JSON name. Each lookup
 * scans values() linearly and throws rather than returning null.
 */
package com.valvovik.sye.syeClient.generated.enums

import org.json.JSONArray

/**
 * Audio codecs as the client's settings JSON names them.
 */
enum class GeneratedAudioCodec(val value: Int, val jsonName: String) {
  Undefined(0, "undefined"),
  AAC(1, "aac"),
  EC3(2, "ec3"),
  AC3(3, "ac3");

  companion object {
    /**
     * Values outside 0..3 throw IllegalArgumentException.
     */
    @JvmStatic
    fun fromValue(value: Int): GeneratedAudioCodec =
      values().firstOrNull { it.value == value } ?: throw IllegalArgumentException("No AudioCodec with value $value")

    /**
     * Reads an array of [jsonName]s into the given container; an unknown name throws
     * IllegalArgumentException.
     */
    @JvmStatic
    fun <T : MutableCollection<GeneratedAudioCodec>> fromJsonArray(jsonArray: String, resultContainer: T): T {
      // Malformed text makes JSONArray throw JSONException before anything is added.
      val arr = JSONArray(jsonArray)
      for (i in 0 until arr.length()) {
        val name = arr.getString(i)
        // For example, ["aac","ec3","aac"] adds AAC, EC3 and AAC to a list but only two entries to
        // a set. An unknown name throws after the earlier names were already added.
        resultContainer.add(values().firstOrNull { it.jsonName == name } ?: throw IllegalArgumentException("No AudioCodec named $name"))
      }
      return resultContainer
    }
  }
}
