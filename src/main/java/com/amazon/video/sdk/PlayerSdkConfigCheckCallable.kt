/*
 * Returns the existing SDK when the requested config equals its current one, and throws
 * RuntimeException for any other config.
 */
package com.amazon.video.sdk

import java.util.concurrent.Callable

/**
 * Callable of player Sdk config checker.
 */
class PlayerSdkConfigCheckCallable (
  private val config: PlayerSdkConfig,
  private val sdk: PlayerSdk
) : Callable<PlayerSdk> {

  override fun call(): PlayerSdk {
    if (config != sdk.sdkConfig) {
      throw RuntimeException("Updating PlayerSdkConfig is not allowed.")
    }
    return sdk
  }
}
