/*
 * Holds a fixed directed id string and returns it unchanged from getId.
 */
package com.amazon.imdb.tv.identity.identity.impl

import com.amazon.imdb.tv.identity.identity.DirectedId

class ImmutableDirectedIdImpl(
        private val id: String
): DirectedId {
    override fun getId(): String = id
}
