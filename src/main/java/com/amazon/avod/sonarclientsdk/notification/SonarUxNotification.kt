/*
 * Holds an immutable SonarNotification whose getters return the type, message and value given at
 * construction.
 */
package com.amazon.avod.sonarclientsdk.notification

import com.amazon.avod.sonarclientsdk.SonarNotification

class SonarUxNotification<T> (
    private val type: SonarNotification.SonarNotificationType,
    private val message: String,
    private val value: T
) : SonarNotification<T> {
    override fun getType() = type
    override fun getMessage() = message
    override fun getValue() = value

    /**
     * Defaults the type to UxNotification.
     */
    constructor(message: String, value: T) : this(SonarNotification.SonarNotificationType.UxNotification, message, value)
}
