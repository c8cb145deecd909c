package com.valvovik.sye.syeClient.generated.enums.cEA708

import org.json.JSONArray

/**
 * Type of character font to use for caption.
 */
enum class FontStyle(val value: Int) {
/**
 * Undefined font. May be overwritten by receiver/decoder to a desired default
 */
  Default(0),
/**
 * Rectangular font of equal horizontal spacing. Has serifs and resembles "Courier"
 */
  MonospacedSerifs(1),
/**
 * Proportionately spaced font with serifs resembling "Times New Roman"
 */
  ProportionalSerifs(2),
/**
 * Equally horizontally spaced font without serifs resembling "Helvetica"
 */
  Monospaced(3),
/**
 * Proportionately spaced font without serifs resembling "Arial" and "Swiss"
 */
  Proportional(4),
/**
 * Font designed to imitate handwriting as in "Script"
 */
  Casual(5),
/**
 * Font designed to emulate hand lettering as in "Cursive"
 */
  Cursive(6),
/**
 * Stylised serif font with lower case letter replaced by smaller uppercase letters.
 */
  SmallCaps(7),
/**
 * Custom Font.
 */
  CustomFont(8);

  /**
   * Values 0..8 map one to one onto the nine constants; ordinal and value agree only because the
   * declaration order matches.
   */
  companion object {
    /**
     * A value of 9 or more, or any negative value, throws IllegalArgumentException instead of
     * falling back to Default.
     */
    fun fromValue(value: Int): FontStyle {
      return when (value) {
        0 -> FontStyle.Default
        1 -> FontStyle.MonospacedSerifs
        2 -> FontStyle.ProportionalSerifs
        3 -> FontStyle.Monospaced
        4 -> FontStyle.Proportional
        5 -> FontStyle.Casual
        6 -> FontStyle.Cursive
        7 -> FontStyle.SmallCaps
        8 -> FontStyle.CustomFont
        else -> throw IllegalArgumentException("No FontStyle with value $value")
      }
    }

    @JvmStatic
    fun parseValue(value: Int): FontStyle {
      return fromValue(value)
    }

    @JvmStatic
    fun <T : MutableCollection<FontStyle>> parseJsonArray(jsonArray: String, resultContainer: T): T {
      val arr = JSONArray(jsonArray)
      val len = arr.length()
      for (i in 0 until len) {
        // A non-integer element throws JSONException here, after earlier elements have already
        // been added.
        val item = arr.getInt(i)
        resultContainer.add(fromValue(item))
      }
      return resultContainer
    }
  }
}
