/*
 * Feature that, when the player config asks to preload preview assets, creates a trickplay feature
 * and installs its own image-loader listener on it. Every image the loader delivers is wrapped in
 * a fresh preview-change event and passed first to the one-time listener set, then to the
 * persistent listener set. The one-time listeners get exactly one image before their set is
 * emptied.
 */
package com.amazon.video.sdk.player.videopreviewasset

import com.amazon.avod.util.DLog
import com.amazon.video.sdk.Feature
import com.amazon.video.sdk.avod.playbackclient.activity.feature.PlaybackTrickplayFeature
import com.amazon.video.sdk.avod.playbackclient.trickplay.TrickplayImageLoader
import com.amazon.video.sdk.player.PlayerConfig

open class VideoPreviewAssetFeatureImpl(config: PlayerConfig) : Feature {

    val videoPreviewChangeEventListenerSet =
        mutableSetOf<VideoPreviewAssetEventListener<VideoPreviewAssetEvent.VideoPreviewChange>>()
    val videoPreviewChangeOneTimeEventListenerSet =
        mutableSetOf<VideoPreviewAssetEventListener<VideoPreviewAssetEvent.VideoPreviewChange>>()
    /**
     * Assigned only when preloading is enabled, so reading it while isEnabled is false throws
     * because the lateinit property was never set.
     */
    lateinit var videoPreviewFeature: PlaybackTrickplayFeature
    val trickplayImageLoaderListener: TrickplayImageLoader.ImageLoaderListener =
        TrickplayImageLoader.ImageLoaderListener { image ->
            // One-time listeners are notified once and then dropped
            videoPreviewChangeOneTimeEventListenerSet.forEach { videoPreviewAssetEventListener ->
                videoPreviewAssetEventListener.onEvent(
                    VideoPreviewAssetEvent.VideoPreviewChange(
                        VideoPreviewAssetData(
                            image
                        )
                    )
                )
            }
            // Emptying the set after the loop, rather than removing inside forEach, avoids
            // changing the set while it is being iterated.
            videoPreviewChangeOneTimeEventListenerSet.removeAll(videoPreviewChangeOneTimeEventListenerSet) // clean the set
            videoPreviewChangeEventListenerSet.forEach { videoPreviewAssetEventListener ->
                videoPreviewAssetEventListener.onEvent(
                    VideoPreviewAssetEvent.VideoPreviewChange(
                        VideoPreviewAssetData(
                            image
                        )
                    )
                )
            }
        }

    /**
     * True exactly when init created the trickplay feature and attached the listener.
     */
    var isEnabled: Boolean

    init {
        // A null features or videoPreviewAsset entry counts as disabled, the same as an explicit
        // false.
        val shouldPreloadAssets = config.features?.videoPreviewAsset?.preloadAssets == true
        if (shouldPreloadAssets) {
            videoPreviewFeature = PlaybackTrickplayFeature(config.context)
            videoPreviewFeature.mTrickplayImageLoaderListener = trickplayImageLoaderListener
            isEnabled = true
        } else {
            DLog.warnf("VideoPreviewAssetFeature is not enabled on the given PlayerConfig")
            isEnabled = false
        }
    }
}
