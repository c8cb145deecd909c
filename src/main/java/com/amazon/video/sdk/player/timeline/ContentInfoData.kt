package com.amazon.video.sdk.player.timeline

import com.amazon.video.sdk.player.timeline.metadata.ContentMetadata

/**
 * Specifies info for a content item on the timeline.
 *
 * @property titleId The title identifier
 * @property contentType The content type
 * @property metadata Optional metadata for the content
 */
data class ContentInfoData(
    override val titleId: String,
    override val contentType: ContentType,
    override val metadata: ContentMetadata? = null
) : ContentInfo
