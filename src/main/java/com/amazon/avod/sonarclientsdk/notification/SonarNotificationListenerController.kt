/*
 * Keeps a list of SonarUxEventListener objects without duplicates and forwards each notification
 * to every listener. Adding, removing and clearing in removeInstance lock on the instance. The
 * process and updatePreferences hooks do nothing.
 */
package com.amazon.avod.sonarclientsdk.notification

import com.amazon.avod.sonarclientsdk.SonarNotification
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface
import com.amazon.avod.sonarclientsdk.internal.SonarComponent
import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext
import com.amazon.video.sdk.sonar.SonarUxEventListener

class SonarNotificationListenerController: SonarComponent {

    val listeners: MutableList<SonarUxEventListener> = mutableListOf()

    @Synchronized
    fun addListener(listener: SonarUxEventListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    @Synchronized
    fun removeListener(listener: SonarUxEventListener) {
        listeners.remove(listener)
    }

    override fun process(sonarContext: SonarInternalContext) {
    }

    override fun updatePreferences(sonarConfig: SonarConfigInterface) {
    }

    @Synchronized
    override fun removeInstance() {
        listeners.clear()
    }

    fun propagateNotification(notification: SonarNotification<Any>) {
        // The list is copied under the lock and called outside it, so a listener may add or remove
        // listeners during delivery without a ConcurrentModificationException and without holding
        // the lock.
        val snapshot = synchronized(this) { listeners.toList() }
        snapshot.forEach { it.onUxNotification(notification) }
    }
}
