/*
 * Holds one watch history entry for continue-watching cards, with its progress, episode and image
 * fields left nullable.
 */
package com.amazon.imdb.tv.mobile.app.foscards.continuewatching.model

import androidx.annotation.Keep

@Keep
data class WatchHistoryItem(
    val contentId: String,
    val name: String,
    val contentType: ContentType,
    val watchedPercentage: Double?,
    val episodeNumber: Double?,
    val seasonNumber: String?,
    val seriesId: String?,
    val episodeImages: Map<ImageKey, String>?,
    val images: Map<ImageKey, String>?,
    val endCreditTime: Int?,
    val contentLengthInSeconds: Int?,
)
