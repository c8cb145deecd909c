/*
 * Holds one immutable flag telling whether a session is live.
 */
package com.amazon.avod.sonarclientsdk.notification

data class SessionContext(
    val isLive: Boolean
)
