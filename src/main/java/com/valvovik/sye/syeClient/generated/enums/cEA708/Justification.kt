/*
 * Turns integer text justification codes into enum constants; parseValue and parseJsonArray both
 * route each code through fromValue, the second doing so for every element of a JSON array text.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708

import org.json.JSONArray

/**
 * Text justification.
 */
enum class Justification(val value: Int) {
/**
 * Left justified
 */
  Left(0),
/**
 * Right justified
 */
  Right(1),
/**
 * Center justified
 */
  Center(2),
/**
 * Left and right justified
 */
  Full(3);

  companion object {
    fun fromValue(value: Int): Justification {
      // For example, 2 gives Center; any code outside 0..3 throws IllegalArgumentException.
      return when (value) {
        0 -> Justification.Left
        1 -> Justification.Right
        2 -> Justification.Center
        3 -> Justification.Full
        else -> throw IllegalArgumentException("No Justification with value $value")
      }
    }

    /**
     * JvmStatic lets Java call this as a static method, while fromValue is reached only through
     * the companion.
     */
    @JvmStatic
    fun parseValue(value: Int): Justification {
      return fromValue(value)
    }

    @JvmStatic
    fun <T : MutableCollection<Justification>> parseJsonArray(jsonArray: String, resultContainer: T): T {
      val arr = JSONArray(jsonArray)
      val len = arr.length()
      for (i in 0 until len) {
        val item = arr.getInt(i)
        resultContainer.add(fromValue(item))
      }
      // Returns the same container that was passed in, so an empty array "[]" leaves it unchanged.
      return resultContainer
    }
  }
}
