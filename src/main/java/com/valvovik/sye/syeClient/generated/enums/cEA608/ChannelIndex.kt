package com.valvovik.sye.syeClient.generated.enums.cEA608

import org.json.JSONArray

/**
 * Identifies the channel of data.
 */
enum class ChannelIndex(val value: Int) {
/**
 * The data represents the Field 1 Service 1
 */
  CC1(0),
/**
 * The data represents the Field 1 Service 2
 */
  CC2(1),
/**
 * The data represents the Field 2 Service 1
 */
  CC3(2),
/**
 * The data represents the Field 2 Service 2
 */
  CC4(3);

  /**
   * The value encodes field and service as (field - 1) * 2 + (service - 1), so Field 2 Service 1
   * gives 2, which is CC3.
   */
  companion object {
    /**
     * Values outside 0..3 throw IllegalArgumentException.
     */
    fun fromValue(value: Int): ChannelIndex {
      return when (value) {
        0 -> ChannelIndex.CC1
        1 -> ChannelIndex.CC2
        2 -> ChannelIndex.CC3
        3 -> ChannelIndex.CC4
        else -> throw IllegalArgumentException("No ChannelIndex with value $value")
      }
    }

    @JvmStatic
    fun parseValue(value: Int): ChannelIndex {
      return fromValue(value)
    }

    @JvmStatic
    fun <T : MutableCollection<ChannelIndex>> parseJsonArray(jsonArray: String, resultContainer: T): T {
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
