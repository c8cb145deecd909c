package com.valvovik.sye.syeClient.generated.enums.cEA708

import org.json.JSONArray

/**
 * Character edge style.
 */
enum class EdgeStyle(val value: Int) {
/**
 * No character edge style
 */
  None(0),
/**
 * Raised character edge
 */
  Raised(1),
/**
 * Depressed character edge
 */
  Depressed(2),
/**
 * Uniform border around character
 */
  Uniform(3),
/**
 * Dropshadow at the left of character
 */
  LeftDropShadow(4),
/**
 * Dropshadow at the right of character
 */
  RightDropShadow(5);

  companion object {
    /**
     * Values outside 0..5 throw IllegalArgumentException; 0 is None, so a zero value decodes to no
     * edge style rather than failing.
     */
    fun fromValue(value: Int): EdgeStyle {
      return when (value) {
        0 -> EdgeStyle.None
        1 -> EdgeStyle.Raised
        2 -> EdgeStyle.Depressed
        3 -> EdgeStyle.Uniform
        4 -> EdgeStyle.LeftDropShadow
        5 -> EdgeStyle.RightDropShadow
        else -> throw IllegalArgumentException("No EdgeStyle with value $value")
      }
    }

    @JvmStatic
    fun parseValue(value: Int): EdgeStyle {
      return fromValue(value)
    }

    /**
     * Returns the same container it was given, extended in array order, so a prefilled container
     * keeps its earlier entries.
     */
    @JvmStatic
    fun <T : MutableCollection<EdgeStyle>> parseJsonArray(jsonArray: String, resultContainer: T): T {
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
