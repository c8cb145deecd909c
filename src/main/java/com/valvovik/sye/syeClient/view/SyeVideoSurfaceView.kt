/*
 * A SurfaceView used as a DisplaySurface: it hands its Surface to a SurfaceReceiverImpl and sizes
 * itself to the video aspect ratio. onVideoStreamSizeChanged records the stream size and posts a
 * relayout; onMeasure then works out the view size from the display gravity and stores it in
 * resolution. surfaceChanged compares the new surface size with resolution to decide whether to
 * refresh again. Each MutableResolution is locked on itself when read or written, and the receiver
 * calls run under the view's own lock where marked.
 */
package com.valvovik.sye.syeClient.view

import app.logging.LogCategory
import app.view.impl.SurfaceReceiverImpl
import app.listeners.Logger2
import app.view.display.DisplaySurface
import app.view.display.MutableResolution
import app.view.display.Resolution2
import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View

class SyeVideoSurfaceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null
, defStyleAttr: Int = 0)
    : SurfaceView(context, attrs, defStyleAttr), DisplaySurface, SurfaceHolder.Callback {

    private val logTag = SyeVideoSurfaceView::class.java.name
    private val logger = Logger2.configurer.createLogger(logTag, LogCategory.LogCategoryType.Video)

    /**
     * Decoded video dimensions, written by onVideoStreamSizeChanged and read by onMeasure.
     */
    private val videoSize = MutableResolution()

    private val surfaceSize = MutableResolution()

    /**
     * The last size chosen, by onMeasure or surfaceCreated, which getResolution reports and
     * surfaceChanged compares against.
     */
    private val resolution = MutableResolution()

    private var itsDisplaySettings: ISyeDisplaySettings = SyeDisplaySettings()
    private var syeRec: DisplaySurface.SurfaceReceiver? = null

    init {
        // Routes surface lifecycle callbacks to this view until teardown removes them.
        holder.addCallback(this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val displaySettings = getDisplaySettings()

        val vg = displaySettings.gravity
        // Fill gravity takes the parent's spec unchanged; any other gravity goes on to be sized to
        // the video.
        if (vg == ISyeDisplaySettings.VideoGravity.ASPECT_FILL) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        val w = View.MeasureSpec.getSize(widthMeasureSpec)
        val h = View.MeasureSpec.getSize(heightMeasureSpec)
        val vw = synchronized(videoSize) {videoSize.width }
        val vh = synchronized(videoSize) {videoSize.height }
        // Null when any size is zero, for example before the stream size is known, so the default
        // measuring is used.
        val newSize = if (vw == 0 || vh == 0 || w == 0 || h == 0) null else when(vg) {
            // Example: a 1080x1920 view and 1920x1080 video give a view ratio of 0.5625 against
            // 1.778, so it pads vertically, with height 1080 / 1920 * 1080 = 607.5.
            ISyeDisplaySettings.VideoGravity.ASPECT_FIT -> {
                val videoRatio = vw / vh.toFloat()
                val viewRatio = w / h.toFloat()
                if (viewRatio > videoRatio) {
                    // pad horizontally
                    val adjustedWidth = h / vh.toFloat() * vw
                    Pair(adjustedWidth, h.toFloat())
                }
                else {
                    // pad vertically
                    val adjustedHeight = w / vw.toFloat() * vh
                    Pair(w.toFloat(), adjustedHeight)
                }
            }
            ISyeDisplaySettings.VideoGravity.ASPECT_FILL -> {
                val videoRatio = vw / vh.toFloat()
                val viewRatio = w / h.toFloat()
                if (viewRatio > videoRatio) {
                    // crop vertically
                    val adjustedHeight = w / vw.toFloat() * vh
                    Pair(w.toFloat(), adjustedHeight)
                }
                else {
                    // crop horizontally
                    val adjustedWidth = h / vh.toFloat() * vw
                    Pair(adjustedWidth, h.toFloat())
                }
            }
        }
        if (newSize != null) {
            // Round the size to whole pixels.
            val newWidth = (newSize.first + 0.5).toInt()
            val newHeight = (newSize.second + 0.5).toInt()
            // Stored so that surfaceChanged sees a surface of this size as already up to date.
            synchronized(resolution)  {
                resolution.width = newWidth
                resolution.height = newHeight
            }
            logger.verbose(logTag, "resizeSyeVideoSurfaceView " + (if (vg == ISyeDisplaySettings.VideoGravity.ASPECT_FILL) "aspect fill" else "aspect fit") + ":\n" +
                       "view=${w}x${h}\n" +
                       "video=${vw}x${vh}\n" +
                       "newView=${newWidth}x${newHeight}")
            // EXACTLY makes the computed size the measured size of the view.
            super.onMeasure(
                    View.MeasureSpec.makeMeasureSpec(newWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(newHeight, View.MeasureSpec.EXACTLY)
            )
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onVideoStreamSizeChanged(width: Int, height: Int) {
        logger.debug(logTag,"onVideoStreamSizeChanged = ${width}x${height}")
        synchronized(videoSize) {
            videoSize.width = width
            videoSize.height = height
        }
        // The new stream size only takes effect through the layout pass that refresh requests.
        refresh()
    }

    override fun getContainingView(): View {
        return this
    }

    override fun getDisplaySettings(): ISyeDisplaySettings {
        return itsDisplaySettings
    }

    override fun getResolution(): Resolution2 {
        return MutableResolution(resolution)
    }

    /**
     * Gravity changes the measured size, so new settings go to the receiver and then trigger a
     * relayout.
     */
    override fun setDisplaySettings(value: ISyeDisplaySettings) {
        itsDisplaySettings = value
        // The receiver must be a SurfaceReceiverImpl, or the cast throws.
        syeRec?.let {
            (it as SurfaceReceiverImpl).applyDisplaySettings(getDisplaySettings())
        }
        refresh()
    }

    /**
     * Passing null clears the receiver; a receiver set before the surface exists gets it later
     * from surfaceCreated.
     */
    @Synchronized override fun setSurfaceReceiver(receiver: DisplaySurface.SurfaceReceiver?) {
        syeRec = receiver
        val rec = receiver ?: return
        val s = holder.surface
        if (s != null && s.isValid) {
            logger.debug(logTag,"getAvailable surface ok")
            (rec as SurfaceReceiverImpl).onSurfaceAvailable(s)
        }
        else {
            logger.debug(logTag, "getAvailable surface first returns ${if (s == null)"null" else s.isValid }")
        }
    }

    @Synchronized override fun teardown() {
        holder.removeCallback(this)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

        // A surface that already matches the measured size causes no further refresh, so layout
        // isn't requested again for a size onMeasure already chose.
        val nothingChanged = synchronized (resolution) { resolution.width } == width && synchronized (resolution) { resolution.height } == height
        if (!nothingChanged) {
            logger.debug(logTag,"surfaceChanged ${width}x${height} need update was=${synchronized (resolution) { resolution.width } }x${synchronized (resolution) { resolution.height }}")
            synchronized(surfaceSize){
                surfaceSize.width = width
                surfaceSize.height = height
            }

            refresh()
        }
        else {
            logger.debug(logTag,"surfaceChanged no update ${width}x${height}")
        }

    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        setWillNotDraw(false)
        // Uses the view's current width and height, not the size of the holder's surface.
        synchronized(surfaceSize) {
            surfaceSize.width = width
            surfaceSize.height = height
        }
        synchronized(resolution) {
            resolution.width = width
            resolution.height = height
        }
        syeRec?.apply {
            (this as SurfaceReceiverImpl).onSurfaceAvailable(holder.surface)
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Locks the same monitor as setSurfaceReceiver and teardown, so the receiver can't be
        // swapped mid-notification.
        synchronized(this) {
            syeRec?.apply {
                val receiver = this as SurfaceReceiverImpl
                val renderer = receiver.renderer
                renderer.logger.debug(renderer.logTag, "onSurfaceDestroyed")
                receiver.renderer.onSurfaceDestroyed(receiver.display)
            }
        }
    }

    fun refresh() {
        // Posted so invalidate and requestLayout run on the UI thread; with no handler, because
        // the view is not attached, nothing happens.
        handler?.post {
            invalidate()
            requestLayout()
        }
    }
}
