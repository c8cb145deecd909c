/*
 * Handles Firebase data pushes and stores refreshed FCM tokens. onCreate takes its collaborators
 * from the application's Dagger component and must run before either callback, because those
 * fields are lateinit. onMessageReceived stops early when notifications are disabled, the payload
 * is empty or the title or content is missing. Otherwise it creates the default channel on API
 * 26+, optionally downloads a large icon and builds a notification with an optional deep-link
 * intent, which is then only logged with a random id. onNewToken saves the token asynchronously in
 * the application coroutine scope.
 */
package com.amazon.imdb.tv.mobile.app.notification

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.R
import com.amazon.imdb.tv.mobile.app.dagger.DaggerAppComponent
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.net.MalformedURLException
import java.net.URL
import java.util.Random

class NotificationMessagingService : FirebaseMessagingService() {

    private val logger by piiAwareLogger()

    lateinit var pushNotificationManager: PushNotificationManager
    lateinit var metricsLogger: MetricsLogger

    lateinit var applicationScope: CoroutineScope

    override fun onCreate() {
        super.onCreate()
        val mainApplication = applicationContext as MainApplication
        val component = mainApplication.appComponent as DaggerAppComponent
        pushNotificationManager = component.pushNotificationManagerProvider.get()
        metricsLogger = component.metricsLoggerProvider.get()
        applicationScope  = (applicationContext as MainApplication).applicationScope
        // Assigned here although declared below; it supplies the context reference, the loggers
        // and the wrapper used throughout onMessageReceived.
        pushNotificationUi = PushNotificationUi(applicationContext, NotificationCompatWrapper())
    }

    private lateinit var pushNotificationUi: PushNotificationUi
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // early exit if notifications are disabled
        metricsLogger.recordOECounterMetric("FCMMessageReceived")
        if(!NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()) {
            metricsLogger.recordOECounterMetric("PushReceivedWithoutPermission")
            return
        }
        // early exit if payload is empty in order to avoid null pointer
        if (remoteMessage.data == null || remoteMessage.data.isEmpty()) {
            return
        }

        logger.info("Push payload received ${remoteMessage.data}")

        // Only the data map is read, so any notification block in the message plays no part here.
        val title = remoteMessage.data["d.title"]
        val content = remoteMessage.data["d.content"]
        val attachmentUrl = remoteMessage.data["d.attachmentUrl"]
        val pushDeeplink = remoteMessage.data["d.deepLinkUrl"]

        // push notification will not be shown if required fields are not defined
        val context = pushNotificationUi.contextRef.get()
        // contextRef.get() can yield null; a null context, title or content ends processing with
        // only a log line.
        if (context == null || title.isNullOrEmpty() || content.isNullOrEmpty()) {
            pushNotificationUi.logger.error("Could not show notification since required fields were not defined in payload")
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required in Android O and up
            pushNotificationUi.logger.info("User is on API 26 or greater, creating notification channel")
            val notificationManager =
                pushNotificationUi.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose id already exists only updates its name and description, so
            // repeating this on every message creates no duplicates.
            val channel = NotificationChannel(
                "DEFAULT_CHANNEL",
                "Freevee",
                NotificationManager.IMPORTANCE_HIGH
            )

            channel.description = "Freevee Content"

            notificationManager.createNotificationChannel(channel)
        }

        // display thumbnail if attachment url is supplied
        var bitmap: Bitmap? = null
        if (!attachmentUrl.isNullOrEmpty()) {
            with(pushNotificationUi) {
                bitmap = try {
                    // decodeStream yields null when the downloaded bytes are not an image, in
                    // which case no large icon is set.
                    BitmapFactory.decodeStream(URL(attachmentUrl).openConnection().getInputStream())
                } catch (e: MalformedURLException) {
                    notificationCompatWrapper.logger.error("Icon url could not be decoded: $e")
                    null
                }
            }
        }

        // random notification id to avoid collisions
        val notificationId = Random().nextInt(999) + 1

        // The notificationId computed above falls in 1..999, because nextInt(999) returns 0..998
        // and one is added; for example, 0 becomes 1 and 998 becomes 999.
        pushNotificationUi.logger.info("Building push notification with message $title")

        // intent triggered when user selects notification
        val notificationIntent: PendingIntent? = if(!pushDeeplink.isNullOrEmpty()) {
            // Swaps the web deep-link prefix for the app scheme and unescapes HTML ampersands.
            // Example: "?a=1&amp;b=2" becomes "?a=1&b=2".
            val newDeeplink = pushDeeplink.replace(
                "https://streaming.example/deeplink",
                "imdbtv://deeplink"
            ).replace(
                "&amp;",
                "&"
            )
            // The intent carries only the rewritten data URI and no component, leaving the system
            // to pick the activity from that URI.
            val intent = Intent()
            intent.data = Uri.parse(newDeeplink)
            // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
            // clears any existing task of the target before it starts.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // Android 12 and up require an explicit mutability flag for PendingIntents. Request
            // code 0 is shared, so intents with equal data reuse one PendingIntent.
            PendingIntent.getActivity(context, 0 , intent, PendingIntent.FLAG_IMMUTABLE)
        } else null

        // This channel id must match the channel created above for the notification to appear on
        // API 26+.
        val notificationBuilder = NotificationCompat.Builder(context, "DEFAULT_CHANNEL")
            .setSmallIcon(R.drawable.ic_push_icon)
            .setContentTitle(title)
            .setContentIntent(notificationIntent)
            .setContentText(content).setPriority(NotificationCompat.PRIORITY_DEFAULT)
        notificationBuilder
            .setAutoCancel(true)

        bitmap?.let {
            notificationBuilder.setLargeIcon(it)
        }

        val notification = notificationBuilder.build()

        pushNotificationUi.logger.info("Displaying push notification $notification with notificationId $notificationId")

        with(pushNotificationUi.notificationCompatWrapper) {
            // No longer displaying push notifications
            logger.warn("No longer displaying push notifications, ignoring id=$notificationId notification=$notification")
        }
    }

    override fun onNewToken(refreshedToken: String) {
        // The data-store write runs later on the application scope, so the metric below may be
        // recorded before the token is stored.
        applicationScope.launch {
            logger.info("New FCM token received.")
            pushNotificationManager.pushNotificationDataStore.set(PushNotificationManager.PUSH_PROVIDER_TOKEN_KEY, refreshedToken)
        }
        metricsLogger.recordOECounterMetric("FCMNewToken")
    }
}
