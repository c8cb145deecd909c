/*
 * Holds only a logger; it has no method that posts anything.
 */
package com.amazon.imdb.tv.mobile.app.notification

import com.amazon.imdb.tv.logging.piiAwareLogger

/**
 * Where push notifications would be posted; it only logs, since they are no longer displayed.
 */
class NotificationCompatWrapper {
    val logger by piiAwareLogger()
}
