/*
 * Turns each entry to cache into a CacheRequest and passes the requests to VideoCacheManager. For
 * each entry, the audio matchers become track IDs, and the first one is the primary track. A video
 * spec is built with the configured cache duration, which never drops below eight seconds. Video
 * options come from the entry's content config. Requests are sent singly or as a list depending on
 * how many there are, and clearCache simply delegates.
 */
package com.amazon.video.sdk.content

import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.contentcache.CacheRequest
import com.amazon.avod.media.contentcache.VideoCacheManager
import com.amazon.video.sdk.PlayerSdkConfig
import com.amazon.video.sdk.player.util.VideoSpecUtil
import com.amazon.video.sdk.stream.util.MultiTrackAudioUtils
import com.google.common.collect.ImmutableList

class LocalContentManagerImpl (
    private val sdkConfig: PlayerSdkConfig,
    private val config: LocalContentManagerConfig,
    private val videoCacheManager: VideoCacheManager,
    private val videoSpecUtil: VideoSpecUtil = VideoSpecUtil(),
    private val mtaUtils: MultiTrackAudioUtils = MultiTrackAudioUtils(),
) : LocalContentManager {

    companion object {
        @JvmField
        val MIN_CACHE_DURATION_TIMESPAN: TimeSpan = TimeSpan.fromSeconds(8.0)
    }

    override fun cache(cacheContentConfigList: List<CacheContentConfig>) {
        val cacheRequestList = mutableListOf<CacheRequest>()
        cacheContentConfigList.forEach { item ->
            val audioTrackIds = mtaUtils.generateAudioTrackIdsFromStreamMatchers(item.audioStreamMatchers)
            // With no matching tracks the primary audio track is null.
            val firstTrackId = if (audioTrackIds.size > 0) audioTrackIds[0] else null
            val videoSpec = videoSpecUtil.createVideoSpec(item.contentConfig,
                    duration = if (config.cacheDuration != null && config.cacheDuration?.let { it > MIN_CACHE_DURATION_TIMESPAN } == true) {
                        config.cacheDuration!!
                    } else { MIN_CACHE_DURATION_TIMESPAN },
                    preferredAudioTrackIds = audioTrackIds,
                    primaryAudioTrackId = firstTrackId,
            )
            val videoOptions = videoSpecUtil.createVideoOptions(item.contentConfig)
            val cacheRequest =
            CacheRequest.builder().apply {
                mVideoSpec = videoSpec
                mVideoOptions = videoOptions
                mSource = item.cacheConfig.source
                // Every request is marked as entitled here, without any check in this method.
                mIsEntitledToWatch = true
                mIsDeferrable = item.cacheConfig.isDeferrable
            }.build()
            cacheRequestList.add(cacheRequest)
        }

        val size = cacheRequestList.size
        when {
            // An empty input list reaches the cache manager not at all.
            size == 0 -> return

            size == 1 ->
                videoCacheManager.cacheTitle(cacheRequestList[0])
            else -> videoCacheManager.cacheTitleList(ImmutableList.copyOf(cacheRequestList))
        }
    }

    override fun clearCache() {
        videoCacheManager.clearCache()
    }
}
