package com.amazon.video.sdk.avod.playbackclient.trickplay

import android.graphics.drawable.Drawable

import com.amazon.avod.content.image.TrickplayIndex
import com.amazon.avod.threading.ATVAndroidAsyncTask
import com.amazon.video.sdk.player.videopreviewasset.VideoPreviewAssetData
import com.amazon.video.sdk.player.videopreviewasset.VideoPreviewAssetEvent
import com.amazon.video.sdk.player.videopreviewasset.VideoPreviewAssetFeatureImplLambda
import com.google.common.base.Preconditions

class TrickplayImageLoader(
    mTrickplayIndex: TrickplayIndex?,
    mTrickplayImageLoaderListener: ImageLoaderListener?
) {
    @JvmField var mTrickplayIndex: TrickplayIndex?
    @JvmField var mTrickplayImageLoaderListener: ImageLoaderListener?
    @JvmField var mImageLoaderTask: ImageLoaderTask? = null

    init {
        // Construction fails with a NullPointerException when the index is null, so the background
        // load can dereference it without a check.
        Preconditions.checkNotNull(mTrickplayIndex, "Must register a valid TrickplayIndex.")
        this.mTrickplayIndex = mTrickplayIndex
        this.mTrickplayImageLoaderListener = mTrickplayImageLoaderListener
    }

    inner class ImageLoaderTask : ATVAndroidAsyncTask<Long, Void, Drawable?>() {
        public override fun doInBackground(vararg position: Long?): Drawable? {
            val positionMillis = position[0]
            // Only the first position, in milliseconds, is read, and it must be non-null.
            val file = mTrickplayIndex!!.getImageFileForTimecode(positionMillis!!)
            return Drawable.createFromPath(file)
        }

        public override fun onPostExecute(result: Drawable?) {
            val listener = mTrickplayImageLoaderListener
            // A null drawable, meaning the image file could not be decoded, produces no event.
            if (listener != null && result != null) {
                // The listener must be a VideoPreviewAssetFeatureImplLambda, or this cast throws.
                val impl = (listener as VideoPreviewAssetFeatureImplLambda).featureImpl
                val eventData = VideoPreviewAssetData(result)
                val event = VideoPreviewAssetEvent.VideoPreviewChange(eventData)
                val eventListenerSet = impl.videoPreviewChangeEventListenerSet
                val oneTimeEventListenerSet = impl.videoPreviewChangeOneTimeEventListenerSet
                eventListenerSet.forEach { filterListener ->
                    filterListener.on(event)
                }
                oneTimeEventListenerSet.forEach {
                    listener -> listener.on(event)
                }
                // One-time listeners are notified once and then dropped, while regular listeners
                // stay registered.
                oneTimeEventListenerSet.clear()
            }
        }
    }

    /**
     * Listener for asynchronously loaded trickplay images.
     */
    interface ImageLoaderListener

}
