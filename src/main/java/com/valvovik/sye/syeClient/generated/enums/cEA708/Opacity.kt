package com.valvovik.sye.syeClient.generated.enums.cEA708

import org.json.JSONArray

/**
 * Level of transparency of a caption window and/or caption text.
 */
enum class Opacity(val value: Int) {
/**
 * No video or background shows through.
 */
  Solid(0),
/**
 * Alternate text and border colors
 */
  Flash(1),
/**
 * Translucent window enabling video to show through, but slightly diminished.
 */
  Translucent(2),
/**
 * Fully transparent, the video shows through.
 */
  Transparent(3);

  /**
   * The value does not grow with transparency: Flash (1) sits between Solid (0) and Translucent
   * (2), so order by constant, not by number.
   */
  companion object {
    /**
     * Values outside 0..3 throw IllegalArgumentException.
     */
    fun fromValue(value: Int): Opacity {
      return when (value) {
        0 -> Opacity.Solid
        1 -> Opacity.Flash
        2 -> Opacity.Translucent
        3 -> Opacity.Transparent
        else -> throw IllegalArgumentException("No Opacity with value $value")
      }
    }

    @JvmStatic
    fun parseValue(value: Int): Opacity {
      return fromValue(value)
    }

    @JvmStatic
    fun <T : MutableCollection<Opacity>> parseJsonArray(jsonArray: String, resultContainer: T): T {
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
