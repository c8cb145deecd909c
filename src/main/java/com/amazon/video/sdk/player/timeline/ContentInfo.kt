/*
 * Identifies one timeline item's content: its title id, its content type and optional
 * type-specific metadata.
 */
package com.amazon.video.sdk.player.timeline

import com.amazon.video.sdk.player.timeline.metadata.ContentMetadata

/**
 * Describes the content of a [TimelineItem].
 */
interface ContentInfo {
    val titleId: String

    val contentType: ContentType

    /**
     * Extra data of the content type, such as ad metadata; may be null.
     */
    val metadata: ContentMetadata?
}
