/*
 * Keeps a list of UX event listeners with no duplicates and sends each notification to them in the
 * order they were added. Adding, removing and clearing all lock on the controller instance.
 * Propagation copies the list under that lock, then calls the listeners outside it, so a callback
 * can add or remove listeners without disturbing delivery. The SonarComponent hooks for processing
 * and preferences do nothing.
 */
package com.amazon.avod.sonarclientsdk.notificationlistener

import com.amazon.avod.sonarclientsdk.SonarNotification
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface
import com.amazon.avod.sonarclientsdk.internal.SonarComponent
import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext
import com.amazon.video.sdk.sonar.SonarUxEventListener

/**
 * Distributes SonarNotification events to notification listeners added via [addListener].
 */
class SonarNotificationListenerController : SonarComponent {
    private val mutableListeners: MutableList<SonarUxEventListener> = mutableListOf()
    /**
     * Returns the live backing list itself rather than a copy, and reads it without taking the
     * lock.
     */
    val listeners: List<SonarUxEventListener> get() = mutableListeners

    @Synchronized
    fun addListener(listener: SonarUxEventListener) {
        // contains compares with equals, so a second listener equal to one already present is not
        // added.
        if (!mutableListeners.contains(listener)) {
            mutableListeners.add(listener)
        }
    }

    fun propagateNotification(notification: SonarNotification<Any>) {
        // The snapshot is taken under the lock, but the callbacks run after it is released, so a
        // slow listener never blocks add or remove.
        synchronized(this) { mutableListeners.toList() }.forEach {
            it.onUxNotification(notification)
        }
    }

    override fun process(sonarContext: SonarInternalContext) {
        // NOOP
    }

    @Synchronized
    override fun removeInstance() {
        mutableListeners.clear()
    }

    @Synchronized
    fun removeListener(listener: SonarUxEventListener) {
        mutableListeners.remove(listener)
    }

    override fun updatePreferences(sonarConfig: SonarConfigInterface) {
        // NOOP
    }
}
