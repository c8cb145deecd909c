package com.amazon.video.sdk.player.timeline.metadata

/**
 * Extra data attached to a timeline item's content.
 */
interface ContentMetadata
