/*
 * Holds a fixed session id string and returns it unchanged from getId.
 */
package com.amazon.imdb.tv.identity.identity.impl

import com.amazon.imdb.tv.identity.identity.SessionId

class ImmutableSessionIdImpl(
    private val id: String
): SessionId {
    override fun getId(): String = id
}
