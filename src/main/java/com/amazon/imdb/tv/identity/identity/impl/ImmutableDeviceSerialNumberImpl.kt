/*
 * Holds a fixed device serial number string and returns it unchanged from getId.
 */
package com.amazon.imdb.tv.identity.identity.impl

import com.amazon.imdb.tv.identity.identity.DeviceSerialNumber

class ImmutableDeviceSerialNumberImpl(
    private val id: String
): DeviceSerialNumber {
    override fun getId(): String = id
}
