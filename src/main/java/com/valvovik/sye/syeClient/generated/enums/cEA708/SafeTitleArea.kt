/*
 * Decodes integer safe title area codes into enum constants, one at a time or from a JSON array
 * text, with each code going through fromValue.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708

import org.json.JSONArray

/**
 * Safe Area Title Area Size.
 */
enum class SafeTitleArea(val value: Int) {
/**
 * 80% safe title area.
 */
  Percent_80(0),
/**
 * 90% safe title area.
 */
  Percent_90(1);

  companion object {
    /**
     * 0 gives Percent_80 and 1 gives Percent_90; any other code throws IllegalArgumentException.
     */
    fun fromValue(value: Int): SafeTitleArea {
      return when (value) {
        0 -> SafeTitleArea.Percent_80
        1 -> SafeTitleArea.Percent_90
        else -> throw IllegalArgumentException("No SafeTitleArea with value $value")
      }
    }

    @JvmStatic
    fun parseValue(value: Int): SafeTitleArea {
      return fromValue(value)
    }

    @JvmStatic
    fun <T : MutableCollection<SafeTitleArea>> parseJsonArray(jsonArray: String, resultContainer: T): T {
      val arr = JSONArray(jsonArray)
      val len = arr.length()
      for (i in 0 until len) {
        val item = arr.getInt(i)
        // Whether a repeated code is stored twice depends on the container: a set keeps one, a
        // list keeps both.
        resultContainer.add(fromValue(item))
      }
      return resultContainer
    }
  }
}
