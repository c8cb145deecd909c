/*
 * Holds optional content and series identifiers, both defaulting to null.
 */
package com.amazon.imdb.tv.mobile.app.foscards.continuewatching.model

data class RemoveWatchHistoryFilter(
    val contentId: String? = null,
    val seriesId: String? = null
)
