/*
 * Immutable holder for a notification's type, presentation time and data.
 */
package com.valvovik.sye.syeClient.notification

internal class SyeNotificationMessage(override val messageType: String, override val presentationTimeMicros: Long, override val data: String) : ISyeNotificationMessage
