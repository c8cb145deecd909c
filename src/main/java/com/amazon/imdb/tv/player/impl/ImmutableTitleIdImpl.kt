/*
 * Wraps a fixed string as a TitleId and always returns that string.
 */
package com.amazon.imdb.tv.player.impl

import com.amazon.imdb.tv.TitleId

class ImmutableTitleIdImpl(private val id: String) : TitleId {
    override fun getId(): String = id
}
