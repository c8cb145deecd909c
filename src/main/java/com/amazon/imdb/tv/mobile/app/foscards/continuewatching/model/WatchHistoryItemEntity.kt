/*
 * Carries one watch-history record: its identity, name and content type, optional progress,
 * episode, season and series details, image maps keyed by ImageKey, and creation and expiration
 * times.
 */
package com.amazon.imdb.tv.mobile.app.foscards.continuewatching.model

data class WatchHistoryItemEntity(
    val contentId: String,
    val name: String,
    val contentType: ContentType,
    val watchedPercentage: Double?,
    val episodeNumber: Double?,
    val seasonNumber: String?,
    val seriesId: String?,
    val episodeImages: Map<ImageKey, String>?,
    val images: Map<ImageKey, String>?,
    val createdTime: Long,
    val expirationTime: Long
)
