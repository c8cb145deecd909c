/*
 * Loads a trickplay preview image for a playback position and hands it to a listener.
 * ImageLoaderTask's doInBackground takes a millisecond position, asks the loader's index for the
 * matching image file and decodes it into a Drawable; onPostExecute then passes any non-null image
 * to the listener. Being an inner class, the task reads the loader's current index and listener
 * fields when it runs.
 */
package com.amazon.video.sdk.avod.playbackclient.trickplay

import android.graphics.drawable.Drawable

import com.amazon.avod.content.image.TrickplayIndex
import com.amazon.avod.threading.ATVAndroidAsyncTask
import com.google.common.base.Preconditions

class TrickplayImageLoader(
    mTrickplayIndex: TrickplayIndex?,
    mTrickplayImageLoaderListener: ImageLoaderListener?
) {
    @JvmField var mTrickplayIndex: TrickplayIndex?
    @JvmField var mTrickplayImageLoaderListener: ImageLoaderListener?
    @JvmField var mImageLoaderTask: ImageLoaderTask? = null

    init {
        // Guava throws NullPointerException here, so a loader can't be built without an index; the
        // listener may be null.
        Preconditions.checkNotNull(mTrickplayIndex, "Must register a valid TrickplayIndex.")
        this.mTrickplayIndex = mTrickplayIndex
        this.mTrickplayImageLoaderListener = mTrickplayImageLoaderListener
    }

    inner class ImageLoaderTask : ATVAndroidAsyncTask<Long, Void, Drawable?>() {
        public override fun doInBackground(vararg position: Long?): Drawable? {
            val positionMillis = position[0]
            // Only the first position argument is read, and it must be non-null, as must the
            // index.
            val file = mTrickplayIndex!!.getImageFileForTimecode(positionMillis!!)
            return Drawable.createFromPath(file)
        }

        public override fun onPostExecute(result: Drawable?) {
            val listener = mTrickplayImageLoaderListener
            // A missing listener or an image that failed to decode is dropped without any
            // callback.
            if (listener != null && result != null) {
                listener.onImageLoaded(result)
            }
        }
    }

    /**
     * Listener for asynchronously loaded trickplay images.
     */
    fun interface ImageLoaderListener {
        fun onImageLoaded(image: Drawable)
    }

}
