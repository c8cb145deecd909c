package com.valvovik.sye.syeClient.generated.enums

import org.json.JSONArray

/**
 * SyePlayer errors
 */
enum class SyePlayerError(val value: Int) {
/**
 * Authorization failure
 */
  Forbidden(1),
/**
 * Authentication server error
 */
  AuthServerError(2),
/**
 * Server reported bad request
 */
  BadRequest(3),
/**
 * The given channel id does not exist
 */
  ChannelNotFound(4),
/**
 * No pitcher instance was resolved
 */
  NoPitcher(5),
/**
 * Client tried to access an offset outside of the buffer
 */
  TimeshiftOutOfRange(6),
/**
 * Unexpected HTTP status code
 */
  UnexpectedStatus(7),
/**
 * Server error
 */
  ServerError(8),
/**
 * Unsupported protocol
 */
  UnsupportedProtocol(9),
/**
 * Unsupported Protocol Version error
 */
  UnsupportedVersion(10),
/**
 * Generic communication timeout
 */
  CommunicationTimeout(11),
/**
 * Unknown channel identifier
 */
  UnknownChannel(12),
/**
 * Exception
 */
  Exception(13),
/**
 * Reallocate stream error
 */
  ReallocateStream(14),
/**
 * DRM key is missing
 */
  DRMNoKeyError(15),
/**
 * DRM error
 */
  DRMError(16),
/**
 * Network error
 */
  NetworkError(17),
/**
 * Bad input
 */
  BadInput(18),
/**
 * Unsupported video format
 */
  UnsupportedVideoFormat(19),
/**
 * Unsupported audio format
 */
  UnsupportedAudioFormat(20),
/**
 * Application suspended
 */
  ApplicationSuspended(21),
/**
 * Platform exception
 */
  PlatformException(22),
/**
 * Play attempt failed.
 */
  PlayAttemptFailed(23),
/**
 * Try again
 */
  TryAgain(24),
/**
 * Timed out waiting for media
 */
  MediaTimeout(25),
/**
 * Timed out waiting for inbound UDP traffic
 */
  UDPTimeout(26),
/**
 * Timed out waiting for the playing state
 */
  PlayingStateTimeout(27),
/**
 * Fatal platform exception
 */
  FatalPlatformException(28);

  /**
   * Values start at 1, so each ordinal is one less than its value; convert with value and
   * fromValue, not ordinal.
   */
  companion object {
    /**
     * There is no constant for 0; fromValue(0) throws IllegalArgumentException like any value
     * outside 1..28.
     */
    fun fromValue(value: Int): SyePlayerError {
      return when (value) {
        // Each branch must match the value in the constant's declaration above; a new constant
        // needs both entries.
        1 -> SyePlayerError.Forbidden
        2 -> SyePlayerError.AuthServerError
        3 -> SyePlayerError.BadRequest
        4 -> SyePlayerError.ChannelNotFound
        5 -> SyePlayerError.NoPitcher
        6 -> SyePlayerError.TimeshiftOutOfRange
        7 -> SyePlayerError.UnexpectedStatus
        8 -> SyePlayerError.ServerError
        9 -> SyePlayerError.UnsupportedProtocol
        10 -> SyePlayerError.UnsupportedVersion
        11 -> SyePlayerError.CommunicationTimeout
        12 -> SyePlayerError.UnknownChannel
        13 -> SyePlayerError.Exception
        14 -> SyePlayerError.ReallocateStream
        15 -> SyePlayerError.DRMNoKeyError
        16 -> SyePlayerError.DRMError
        17 -> SyePlayerError.NetworkError
        18 -> SyePlayerError.BadInput
        19 -> SyePlayerError.UnsupportedVideoFormat
        20 -> SyePlayerError.UnsupportedAudioFormat
        21 -> SyePlayerError.ApplicationSuspended
        22 -> SyePlayerError.PlatformException
        23 -> SyePlayerError.PlayAttemptFailed
        24 -> SyePlayerError.TryAgain
        25 -> SyePlayerError.MediaTimeout
        26 -> SyePlayerError.UDPTimeout
        27 -> SyePlayerError.PlayingStateTimeout
        28 -> SyePlayerError.FatalPlatformException
        else -> throw IllegalArgumentException("No SyePlayerError with value $value")
      }
    }

    @JvmStatic
    fun parseValue(value: Int): SyePlayerError {
      return fromValue(value)
    }

    /**
     * Malformed JSON or a non-integer element throws JSONException, and an unknown code throws
     * IllegalArgumentException.
     */
    @JvmStatic
    fun <T : MutableCollection<SyePlayerError>> parseJsonArray(jsonArray: String, resultContainer: T): T {
      val arr = JSONArray(jsonArray)
      val len = arr.length()
      for (i in 0 until len) {
        // Elements added before a failing one stay in the container, so after an exception it may
        // hold a partial result.
        val item = arr.getInt(i)
        // A Set container collapses repeated codes; a list keeps each occurrence in order.
        resultContainer.add(fromValue(item))
      }
      return resultContainer
    }
  }
}
