package com.amazon.imdb.tv.mobile.app.notification

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.content.Context
import java.lang.ref.WeakReference

class PushNotificationUi(val context: Context, val notificationCompatWrapper: NotificationCompatWrapper) {

    val logger by piiAwareLogger()

    val contextRef = WeakReference(context)

    /**
     * Push notifications are no longer displayed: a message with a title and content is only
     * logged, as the FCM service does.
     */
    fun showNotification(title: String?, content: String?, attachmentUrl: String?, deepLinkUrl: String?) {
        if (contextRef.get() == null || title.isNullOrEmpty() || content.isNullOrEmpty()) {
            logger.error("Could not show notification since required fields were not defined in payload")
            return
        }
        notificationCompatWrapper.logger.warn("No longer displaying push notifications, ignoring $title ($attachmentUrl, $deepLinkUrl)")
    }

    companion object
}
