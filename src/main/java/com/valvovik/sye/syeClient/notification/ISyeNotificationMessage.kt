/*
 * SyePlayer builds one per native notification callback and passes it to INotificationListener.
 */
package com.valvovik.sye.syeClient.notification

/**
 * A message sent along the stream, due at [presentationTimeMicros]; [data] is kept as sent.
 */
interface ISyeNotificationMessage {
    val messageType: String
    val presentationTimeMicros: Long
    val data: String
}
