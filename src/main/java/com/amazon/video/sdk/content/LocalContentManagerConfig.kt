package com.amazon.video.sdk.content

import com.amazon.avod.media.TimeSpan

/**
 * Settings of the [LocalContentManager].
 */
interface LocalContentManagerConfig {
    /**
     * Disk space the cache may use, in bytes.
     */
    val allocationBytes: Long

    /**
     * How much of each title to cache, or null for the default.
     */
    val cacheDuration: TimeSpan?
}
