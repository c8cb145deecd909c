package com.amazon.video.sdk.player.error;

/**
 * Interface to represent known player errors.
 */
public interface PlaybackError {
  /**
   * Error code
   *
   * @return error code
   */
  int getErrorCode();

  /**
   * Error description.
   *
   * @return string resource id of the error description.
   */
  int getErrorDescription();

  /**
   * Error message about what happened.
   *
   * @return string resource id of the error message.
   */
  int getErrorMessage();
}
