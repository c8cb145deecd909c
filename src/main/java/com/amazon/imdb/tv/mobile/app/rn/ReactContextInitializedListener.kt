package com.amazon.imdb.tv.mobile.app.rn

import com.amazon.imdb.tv.mobile.app.rn.startup.StartUpMetrics
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.ReactContext

/**
 * Tied to a PlatformReactNativeActivity because it uses that activity's logger, metrics logger and
 * start-up emitter.
 */
class ReactContextInitializedListener(private val activity: PlatformReactNativeActivity) : ReactInstanceManager.ReactInstanceEventListener {
  /**
   * Called when the react context is initialized. Stops and records the React Native initialization
   * timer, then emits the start-up event if the user is authenticated.
   */
  override fun onReactContextInitialized(context: ReactContext?) {
    activity.logger.info("ReactContext initialized")
    val metric = StartUpMetrics.reactNativeInitialization
    // With no timer running, nothing is recorded, but the start-up event is still attempted.
    if (metric != null) {
      activity.metricsLogger.stopAndRecordOETimerMetric(metric)
    }
    activity.emitStartUpEventIfAuthenticated()
  }
}
