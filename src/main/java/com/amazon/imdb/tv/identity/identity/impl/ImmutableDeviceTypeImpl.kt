/*
 * Holds a fixed device type string and returns it unchanged from getId.
 */
package com.amazon.imdb.tv.identity.identity.impl

import com.amazon.imdb.tv.identity.identity.DeviceType

class ImmutableDeviceTypeImpl(
    private val id: String
): DeviceType {
    override fun getId(): String = id
}
