/*
 * Shows decoded video on a TextureView, hands its Surface to a receiver, and sets the view
 * transform so the video keeps its aspect ratio under the current gravity. setSurfaceReceiver
 * installs a listener that resizes on view size changes and releases the Surface on destruction.
 * If the texture is not yet available, a one-shot delegating listener waits for it, delivers the
 * Surface and then restores that listener. Video size, gravity and view size changes all post a
 * ResizeTask to the view's handler. The task reads the view size and the shared videoResolution
 * and applies a scale-and-translate matrix.
 */
package app.view.display

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import android.view.View
import app.listeners.Logger2
import app.logging.LogCategory
import app.view.impl.SurfaceReceiverImpl
import com.valvovik.sye.syeClient.view.ISyeDisplaySettings
import com.valvovik.sye.syeClient.view.ISyeDisplaySettings.VideoGravity
import kotlin.math.max
import kotlin.math.min

/**
 * [DisplaySurface] backed by a [TextureView]; the view transform follows the video size and gravity.
 */
class TextureViewDisplaySurface(
    private val textureView: TextureView,
    initialDisplaySettings: ISyeDisplaySettings,
) : DisplaySurface {

    private val logger = Logger2.configurer.createLogger(
        TAG,
        LogCategory.LogCategoryType.Video
    )

    private var surface: Surface? = null


    /**
     * Written by onVideoStreamSizeChanged and read by ResizeTask on the view's handler thread
     * through MutableResolution's locked accessors. It stays 0x0 until the first size report, and
     * ResizeTask does nothing while it is zero.
     */
    private val videoResolution = MutableResolution(0, 0)

    private var settings: ISyeDisplaySettings = initialDisplaySettings

    override fun getDisplaySettings() = settings

    /**
     * The new gravity is captured in the posted task. If the view has no handler, no resize is
     * posted, and the new gravity only takes effect on the next size change.
     */
    override fun setDisplaySettings(value: ISyeDisplaySettings) {
            settings = value
            val task = ResizeTask(this, value.gravity)
            textureView.handler?.post(task)
        }

    override fun getContainingView(): View = textureView

    /**
     * Returns a fresh snapshot of the view's current size, so later layout changes do not show up
     * in it.
     */
    override fun getResolution(): Resolution2 = MutableResolution(textureView.width, textureView.height)

    override fun teardown() {
    }


    /**
     * Installed only while the texture is not yet available. The other callbacks forward to the
     * listener that was set before it, which is the resize/release listener that
     * setSurfaceReceiver installs just before this one.
     */
    private abstract inner class DelegatingSurfaceTextureListener(
        private val textureView: TextureView,
        private val receiver: DisplaySurface.SurfaceReceiver
    ) : TextureView.SurfaceTextureListener {

        private val previousListener = textureView.surfaceTextureListener

        override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
            val surface = getOrCreateSurface(st)
            (receiver as SurfaceReceiverImpl).onSurfaceAvailable(surface)
            // Putting the previous listener back before forwarding means later size changes and
            // destruction go straight to it.
            textureView.surfaceTextureListener = previousListener
            previousListener?.onSurfaceTextureAvailable(st, width, height)
        }

        override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
            return previousListener?.onSurfaceTextureDestroyed(st) ?: false
        }

        override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {
            previousListener?.onSurfaceTextureSizeChanged(st, width, height)
        }

        override fun onSurfaceTextureUpdated(st: SurfaceTexture) {
            previousListener?.onSurfaceTextureUpdated(st)
        }
    }

    /**
     * A valid old Surface is released before a new one wraps st, so repeated availability never
     * leaves two Surfaces held.
     */
    private fun getOrCreateSurface(st: SurfaceTexture): Surface {
        val surfaceLocal = surface
        if (null != surfaceLocal && surfaceLocal.isValid) {
            surfaceLocal.release()
        }
        val new = Surface(st)
        surface = new
        return new
    }


    /**
     * A null receiver leaves the current listener untouched. The resize/release listener is set
     * first so that a delegating listener created below captures it as its previous listener.
     */
    override fun setSurfaceReceiver(listener: DisplaySurface.SurfaceReceiver?) {
            if (null != listener) {
                // Size changes post a resize with the current gravity; destruction releases the
                // surface.
                textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(
                        st: SurfaceTexture,
                        width: Int,
                        height: Int
                    ) {
                    }

                    override fun onSurfaceTextureSizeChanged(
                        st: SurfaceTexture,
                        width: Int,
                        height: Int
                    ) {
                        val task = ResizeTask(this@TextureViewDisplaySurface, settings.gravity)
                        textureView.handler?.post(task)
                    }

                    // Returning true lets the TextureView release the SurfaceTexture itself after
                    // this callback.
                    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                        surface?.release()
                        surface = null
                        return true
                    }

                    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {
                    }
                }

                // An already available texture hands over its Surface at once, and the listener
                // set above stays in place.
                if (textureView.isAvailable) {
                    val st = checkNotNull(textureView.surfaceTexture)
                    (listener as SurfaceReceiverImpl).onSurfaceAvailable(getOrCreateSurface(st))
                } else {
                    textureView.surfaceTextureListener =
                        object : DelegatingSurfaceTextureListener(textureView, listener) {}
                }
            }
        }


    /**
     * The stored size drives this resize and every later one, including resizes triggered by
     * gravity or view size changes.
     */
    override fun onVideoStreamSizeChanged(width: Int, height: Int) {
        logger.debug(TAG, "onVideoStreamSizeChanged: $width x $height")
        videoResolution.setSize(width, height)
        val task = ResizeTask(this, settings.gravity)
        textureView.handler?.post(task)
    }


    companion object {
        const val TAG = "TextureViewDisplaySurf"
    }

    /**
     * Gravity is fixed when the task is posted, but view and video sizes are read when it runs, so
     * it always uses the latest sizes.
     */
    private class ResizeTask(
        private val owner: TextureViewDisplaySurface,
        private val gravity: VideoGravity
    ) : Runnable {
        override fun run() {
            val surfaceWidth = owner.textureView.width
            val surfaceHeight = owner.textureView.height
            val videoWidth = owner.videoResolution.width
            val videoHeight = owner.videoResolution.height
            // Any zero dimension, such as a view not yet laid out or no video size yet, produces
            // no transform and leaves the current one in place.
            val newViewTransform = if (surfaceWidth == 0
                || surfaceHeight == 0
                || videoWidth == 0
                || videoHeight == 0
            ) {
                null
            } else {
                val videoWidthF = videoWidth.toFloat()
                val videoHeightF = videoHeight.toFloat()
                // TextureView stretches content to fill the view, so the matrix undoes that
                // stretch. For a 1920x1080 view and 640x480 video, viewScaleX is 3 and viewScaleY
                // is 2.25. Fit picks 2.25, giving scale 0.75 by 1 and translateX (3-2.25)*640/2 =
                // 240, which centres a 1440-wide picture. Fill picks 3, giving scaleY 1.333 and
                // translateY -180, which crops 180 pixels at top and bottom.
                val viewScaleX = surfaceWidth / videoWidthF
                val viewScaleY = surfaceHeight / videoHeightF
                val scale = when (gravity) {
                    VideoGravity.ASPECT_FIT -> min(viewScaleX, viewScaleY)
                    VideoGravity.ASPECT_FILL -> max(viewScaleX, viewScaleY)
                }
                // scale relative to the stretched view and centre the video in it
                ViewTransform(
                    scale / viewScaleX,
                    scale / viewScaleY,
                    (viewScaleX - scale) * videoWidthF / 2.0f,
                    (viewScaleY - scale) * videoHeightF / 2.0f
                )
            }
            newViewTransform?.let {
                // The scale applies about the origin first, and the translation then centres the
                // scaled picture.
                val matrix = Matrix()
                matrix.setScale(it.scaleX, it.scaleY)
                matrix.postTranslate(it.translateX, it.translateY)
                owner.textureView.setTransform(matrix)
                owner.logger.verbose(
                    TAG,
                    buildString {
                        append("resizeSurfaceView ")
                        append(
                            if (gravity == VideoGravity.ASPECT_FILL) "aspect fill" else "aspect fit"
                        )
                        append(":\n")
                        append("view=")
                        append("${owner.textureView.width}x${owner.textureView.height}")
                        append('\n')

                        append("video=")
                        append("${owner.videoResolution}")
                        append('\n')

                        append("newViewScale=")
                        append("${it.scaleX}x${it.scaleY}")
                        append('\n')

                        append("newViewTranslate=")
                        append("${it.translateX}x${it.translateY}")
                    }
                )
            }
        }
    }
}
