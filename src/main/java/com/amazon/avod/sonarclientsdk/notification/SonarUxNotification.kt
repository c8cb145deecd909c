package com.amazon.avod.sonarclientsdk.notification

import com.amazon.avod.sonarclientsdk.SonarNotification

class SonarUxNotification<T> (
    override val type: SonarNotification.SonarNotificationType,
    override val message: String,
    override val value: T
) : SonarNotification<T> {
    /**
     * Shorthand that sets the type to UxNotification.
     */
    constructor(message: String, value: T) : this(SonarNotification.SonarNotificationType.UxNotification, message, value)
}
