package com.valvovik.sye.syeClient.generated.enums.cEA708

import org.json.JSONArray

/**
 * Absolute size of the "drawing pen".
 */
enum class PenSize(val value: Int) {
/**
 * Small font size.
 */
  Small(0),
/**
 * Normal font size.
 */
  Standard(1),
/**
 * Large font size.
 */
  Large(2),
/**
 * Very small font size.
 */
  VerySmall(3),
/**
 * Very large font size.
 */
  VeryLarge(4);

  /**
   * Values do not follow size: VerySmall is 3 and VeryLarge is 4, so sorting by value does not
   * sort by size.
   */
  companion object {
    /**
     * Values outside 0..4 throw IllegalArgumentException rather than falling back to Standard.
     */
    fun fromValue(value: Int): PenSize {
      return when (value) {
        0 -> PenSize.Small
        1 -> PenSize.Standard
        2 -> PenSize.Large
        3 -> PenSize.VerySmall
        4 -> PenSize.VeryLarge
        else -> throw IllegalArgumentException("No PenSize with value $value")
      }
    }

    @JvmStatic
    fun parseValue(value: Int): PenSize {
      return fromValue(value)
    }

    @JvmStatic
    fun <T : MutableCollection<PenSize>> parseJsonArray(jsonArray: String, resultContainer: T): T {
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
