/*
 * Turns an app initialization error into an SDK error code, fails the wrapped future's callback
 * with it, and then cancels the future.
 */
package com.amazon.video.sdk

import com.amazon.avod.core.AppInitializationListener
import com.amazon.avod.core.InitializationErrorCode
import com.amazon.avod.playback.core.PlayerInitializationErrorCode
import java.util.Locale

/**
 * Listens to initialization events, and fails the future with the mapped error code in case of failure
 */
class ListenableFutureInitializationListener(private val future: ListenableFutureWrappingObservableFuture) :
  AppInitializationListener {

  override fun onInitializationError(errorCode: InitializationErrorCode) {
    // A name missing from PlayerInitializationErrorCode makes valueOf throw
    // IllegalArgumentException, and a name missing from the map gives null; both cases become
    // UNKNOWN_ERROR.
    val sdkErrorCode = try {
      PlayerSdkInitializationErrorCode.playerInitializationErrorToSdkErrorMap[
          PlayerInitializationErrorCode.valueOf(errorCode.name())
      ] ?: PlayerSdkInitializationErrorCode.UNKNOWN_ERROR
    } catch (ex: IllegalArgumentException) {
      PlayerSdkInitializationErrorCode.UNKNOWN_ERROR
    }
    // getAndSet(true) lets only the first response reach the callback; a later error still cancels
    // the future but sends nothing.
    if (!future.callbackResponseSent.getAndSet(true)) {
      future.observableFutureCallback
          .onFailure(Exception(String.format(Locale.US, "Failed with errorCode: %s", sdkErrorCode)), sdkErrorCode)
    }
    future.cancel(true)
  }
}
