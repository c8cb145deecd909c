package com.valvovik.sye.syeClient.generated.enums

import org.json.JSONArray

/**
 * Represents the different states of the SyePlayer
 */
enum class SyePlayerState(val value: Int) {
/**
 * Player is stopped
 */
  Stopped(0),
/**
 * Loading
 */
  Loading(1),
/**
 * Playing
 */
  Playing(2),
/**
 * Stalling
 */
  Stalled(3),
  /**
   * AIS has no description here; it decodes from 4.
   */
  AIS(4),
/**
 * Player is in an error state
 */
  Error(5),
/**
 * Paused by the application
 */
  Paused(6);

  /**
   * Values run 0..6 in declaration order, so each ordinal equals its value, but decoding goes
   * through this explicit map.
   */
  companion object {
    /**
     * Any value outside 0..6 throws IllegalArgumentException.
     */
    fun fromValue(value: Int): SyePlayerState {
      return when (value) {
        0 -> SyePlayerState.Stopped
        1 -> SyePlayerState.Loading
        2 -> SyePlayerState.Playing
        3 -> SyePlayerState.Stalled
        4 -> SyePlayerState.AIS
        5 -> SyePlayerState.Error
        6 -> SyePlayerState.Paused
        else -> throw IllegalArgumentException("No SyePlayerState with value $value")
      }
    }

    @JvmStatic
    fun parseValue(value: Int): SyePlayerState {
      return fromValue(value)
    }

    @JvmStatic
    fun <T : MutableCollection<SyePlayerState>> parseJsonArray(jsonArray: String, resultContainer: T): T {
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
