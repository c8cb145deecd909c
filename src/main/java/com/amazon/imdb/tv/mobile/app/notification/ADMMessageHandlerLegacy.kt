/*
 * Receives ADM callbacks through the older base class. It shows a notification for each message
 * with a non-empty payload and hands new registration IDs to the push notification manager on the
 * application scope. The message, registration and error callbacks first call injectOnce, which
 * sets the lateinit fields before they are read. Each of those three callbacks then records a
 * counter metric, while unregistration only logs.
 */
package com.amazon.imdb.tv.mobile.app.notification

import android.content.Intent

import androidx.core.app.NotificationManagerCompat

import com.amazon.device.messaging.ADMMessageHandlerBase
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger

import javax.inject.Inject

import kotlinx.coroutines.launch

/**
 * This class is derived from [ADMMessageHandlerBase], and accepts incoming messages from the
 * Amazon Device Messaging (ADM) service and handles them as directed by the message payload.
 */
open class ADMMessageHandlerLegacy : ADMMessageHandlerBase(ADMMessageHandlerLegacy::class.java.name) {
  // PII-aware logger delegate
  private val logger by piiAwareLogger()
  // Main application
  internal lateinit var mainApplication: MainApplication

  @Inject
  lateinit var metricsLogger: MetricsLogger

  @Inject
  lateinit var pushNotificationManager: PushNotificationManager

  override fun onMessage(intent: Intent) {
    // Injection must run before mainApplication or metricsLogger is read below, or reading a
    // lateinit field throws.
    injectOnce()

    val extras = intent.extras
    // If a non-empty Bundle exists, handle the notification UI logic
    if (extras != null && !extras.isEmpty) {
      // Write the extras to the application's log
      logger.info("ADMMessageHandlerLegacy received onMessage call with extras $extras")

      val pushNotificationUi = PushNotificationUi(mainApplication, NotificationCompatWrapper())

      // Title, content, attachment URL and deep link come from the payload's "d."-prefixed keys,
      // and a missing key is passed on as null.
      pushNotificationUi.showNotification(
        extras.getString("d.title"),
        extras.getString("d.content"),
        extras.getString("d.attachmentUrl"),
        extras.getString("d.deepLinkUrl")
      )
    }

    // Counted for every message, including one whose payload is missing or empty.
    metricsLogger.recordOECounterMetric("ADMMessageReceived")

    val areNotificationsEnabled = NotificationManagerCompat.from(mainApplication).areNotificationsEnabled()
    // A message that arrives while the user has turned notifications off is also counted under its
    // own metric.
    if (!areNotificationsEnabled) {
      metricsLogger.recordOECounterMetric("PushReceivedWithoutPermission")
    }
  }

  override fun onRegistered(newRegistrationId: String) {
    logger.info("ADMMessageHandlerLegacy received onRegistered call with newRegistrationId: $newRegistrationId.")
    injectOnce()

    val applicationScope = mainApplication.applicationScope
    // An empty ID skips the token update but is still counted as a registration success.
    if (newRegistrationId.isNotEmpty()) {
      applicationScope.launch {
        pushNotificationManager.onNewTokenReceived(newRegistrationId)
      }
    }

    metricsLogger.recordOECounterMetric("ADMRegistrationSuccess")
  }

  override fun onRegistrationError(errorId: String) {
    logger.info("ADMMessageHandlerLegacy received onRegistrationError call with errorId: $errorId.")
    injectOnce()

    metricsLogger.recordOECounterMetric("ADMRegistrationFailure")
  }

  private fun injectOnce() {
    // This guard lets later callbacks on the same instance reuse the first injection instead of
    // injecting again.
    if (!::mainApplication.isInitialized) {
      mainApplication = applicationContext as MainApplication
      mainApplication.appComponent.inject(this)
    }
  }

  override fun onUnregistered(registrationId: String) {
    logger.info("ADMMessageHandlerLegacy received onUnregistered call with registrationId: $registrationId.")
  }
}
