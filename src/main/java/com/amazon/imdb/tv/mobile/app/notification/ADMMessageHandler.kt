package com.amazon.imdb.tv.mobile.app.notification

import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat

import com.amazon.device.messaging.ADMMessageHandlerJobBase
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger

import javax.inject.Inject

import kotlinx.coroutines.launch

/**
  * This class is derived from [ADMMessageHandlerJobBase], and accepts incoming messages from the
  * Amazon Device Messaging (ADM) service and handles them as directed by the message payload.
  */
class ADMMessageHandler : ADMMessageHandlerJobBase() {
  // PII-aware logger delegate
  private val logger by piiAwareLogger()

  /**
   * Set by appComponent.inject(this) inside the callbacks, not at construction, so it stays unset
   * until a callback has injected.
   */
  @Inject
  lateinit var metricsLogger: MetricsLogger

  @Inject
  lateinit var pushNotificationManager: PushNotificationManager

  /**
    * Processes a message from ADM.
    *
    * @param context the application context.
    * @param intent an intent containing message contents in its extras.
    */
  override fun onMessage(context: Context?, intent: Intent) {
    val extras = intent.extras
    // If a non-empty Bundle exists, handle the notification UI logic
    if (context != null) {
      (context.applicationContext as MainApplication).appComponent.inject(this)

      // A null or empty Bundle shows no notification, but the permission check and counter below
      // still run.
      if (extras != null && !extras.isEmpty) {
        // Write the extras to the application's log
        logger.info("ADMMessageHandler received onMessage call with extras $extras.")

        // Missing keys reach showNotification as null strings.
        val pushNotificationUi = PushNotificationUi(context, NotificationCompatWrapper())

        pushNotificationUi.showNotification(
          extras.getString("d.title"),
          extras.getString("d.content"),
          extras.getString("d.attachmentUrl"),
          extras.getString("d.deepLinkUrl")
        )
      }

      // The message still counts as received; this counter tracks pushes the user cannot see
      // because notifications are off.
      val areNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
      if (!areNotificationsEnabled) {
        metricsLogger.recordOECounterMetric("PushReceivedWithoutPermission")
      }
    }

    recordIfInjected("ADMMessageReceived")
  }

  /**
    * Called when a new ADM registration ID is received from ADM.
    *
    * @param context the application context.
    * @param newRegistrationId A string token uniquely identifying this device and
    * application.
    */
  override fun onRegistered(context: Context?, newRegistrationId: String?) {
    logger.info("ADMMessageHandler received onRegistered call with newRegistrationId: $newRegistrationId.")

    // A null context skips injection, so neither the token update nor the success counter runs
    // unless an earlier callback injected; a null or empty ID skips only the token update.
    if (context != null) {
      val mainApplication = context.applicationContext as MainApplication
      // Injection must come before the launch, since the coroutine reads pushNotificationManager.
      mainApplication.appComponent.inject(this)

      if (!newRegistrationId.isNullOrEmpty()) {
        // Runs on the application scope, so the token update is not tied to this callback returning.
        mainApplication.applicationScope.launch {
          pushNotificationManager.onNewTokenReceived(newRegistrationId)
        }
      }
    }

    recordIfInjected("ADMRegistrationSuccess")
  }

  /**
    * Called when an error occurs during ADM registration.
    *
    * @param context the application context.
    * @param errorId A string describing the error that occurred.
    */
  override fun onRegistrationError(context: Context?, errorId: String?) {
    logger.info("ADMMessageHandler received onRegistrationError call with errorId: $errorId.")
    // Injection needs the application context, so it only happens when a context is given.
    if (context != null) {
      (context.applicationContext as MainApplication).appComponent.inject(this)
    }

    recordIfInjected("ADMRegistrationFailure")
  }

  /**
    * Called when the device is unregistered from ADM.
    *
    * @param context the application context.
    * @param registrationId the registration ID that is no longer valid.
    */
  override fun onUnregistered(context: Context?, registrationId: String?) {
    logger.info("ADMMessageHandler received onUnregistered call with registrationId: $registrationId.")
  }

  /** Records the counter only once injection has given this handler its metrics logger. */
  private fun recordIfInjected(metricName: String) {
    if (::metricsLogger.isInitialized) {
      metricsLogger.recordOECounterMetric(metricName)
    }
  }
}
