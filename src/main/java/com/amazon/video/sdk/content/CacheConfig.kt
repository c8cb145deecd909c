package com.amazon.video.sdk.content

/**
 * How a title is cached.
 */
interface CacheConfig {
    /**
     * Whether the request may wait behind other work.
     */
    val isDeferrable: Boolean

    /**
     * Name of what asked for the caching, for reporting.
     */
    val source: String
}
