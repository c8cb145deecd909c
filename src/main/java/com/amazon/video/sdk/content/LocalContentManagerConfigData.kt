/*
 * Local cache settings: a byte allocation, plus an optional storage path and cache duration.
 */
package com.amazon.video.sdk.content

import com.amazon.avod.media.TimeSpan

data class LocalContentManagerConfigData (
    override val allocationBytes: Long,
    val storagePath: String? = null,
    override val cacheDuration: TimeSpan? = null
) : LocalContentManagerConfig {
    companion object {
        /**
         * Default has zero allocation, with no storage path and no cache duration.
         */
        @JvmField
        val defaultConfig = LocalContentManagerConfigData(allocationBytes = 0)
    }
}
