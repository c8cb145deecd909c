/*
 * Maps the integer service numbers 1 to 6 onto named enum constants and parses JSON array strings
 * of those numbers into a caller-supplied collection.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708

import org.json.JSONArray

@kotlin.Suppress("ktlint", "unused")
enum class ServiceIndex(val value: Int) {
  PrimaryLanguage(1),
  SecondaryLanguage(2),
  Service3(3),
  Service4(4),
  Service5(5),
  Service6(6);

  companion object {

    @JvmStatic
    fun parseValue(value: Int): ServiceIndex = when (value) {
      1 -> PrimaryLanguage
      2 -> SecondaryLanguage
      3 -> Service3
      4 -> Service4
      5 -> Service5
      6 -> Service6
      else -> {
        throw IllegalArgumentException("No ServiceIndex with value $value")
      }
    }

    @JvmStatic
    fun <T : MutableCollection<ServiceIndex>> parseJsonArray(jsonArray: String,
        resultContainer: T): T {
      val array = JSONArray(jsonArray)
      for (i in 0 until array.length()) {
        resultContainer.add(parseValue(array.getInt(i)))
      }
      return resultContainer
    }
  }
}
