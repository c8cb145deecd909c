/*
 * Immutable cache settings whose defaults are medium priority, unlimited time to live, not
 * deferrable and source "unknown".
 */
package com.amazon.video.sdk.content

import com.amazon.avod.media.TimeSpan

data class CacheConfigData(
    val cachePriority: CachePriority = CachePriority.MEDIUM,
    val timeToLive: TimeSpan = TimeSpan.MAX_VALUE,
    override val isDeferrable: Boolean = false,
    override val source: String = "unknown",
) : CacheConfig {
    companion object
}
