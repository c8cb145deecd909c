package com.amazon.avod.sonarclientsdk.platform

import com.amazon.avod.core.constants.UrlType
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.contentcache.VideoCacheManager
import com.amazon.avod.util.DLog

/**
 * Headless streaming controller backed by a [VideoCacheManager].
 */
internal class HeadlessStreamingController : HeadlessStreamingControllerInterface {

    private var videoCacheManager: VideoCacheManager? = null

    /**
     * Pre-buffer another segment.
     */
    override fun cacheTitle(tileId: String, urlType: UrlType) {
        TODO("To be implemented")
    }

    /**
     * Clear the live video cache from the device.
     */
    override fun clearCache() {
        // Does nothing until initialize has supplied a manager.
        videoCacheManager?.clearLiveCache(true)
    }

    /**
     * Configure headless streaming capability.
     */
    override fun configure(duration: TimeSpan, value: Int, targetCDN: String) {
        TODO("Not yet implemented https://tickets.example/issues/PVPO-7037")
    }

    override fun initialize(_videoCacheManager: VideoCacheManager) {
        // Only the first injected manager is kept; later calls are ignored while one is set.
        videoCacheManager?.let {
            // do nothing as the CacheManager has already been set
        } ?: {
            DLog.logf("Sonar videoCacheManager has been injected successfully with $_videoCacheManager")
            videoCacheManager = _videoCacheManager
        }()
    }
}
