package com.amazon.imdb.tv.mobile.app.notification

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.content.Context
import java.lang.ref.WeakReference

class PushNotificationUi(private val context: Context, private val notificationCompatWrapper: NotificationCompatWrapper) {

    private val logger by piiAwareLogger()

    private val contextRef = WeakReference(context)

    companion object
}
