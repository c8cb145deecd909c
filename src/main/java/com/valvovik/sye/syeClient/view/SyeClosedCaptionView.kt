/*
 * An overlay view that draws DTVCC closed captions over a video view. render keeps the latest
 * non-empty DTVCC caption and clearText drops it; both then call postInvalidate, which can be
 * called from any thread. onDraw paints the stored caption frame only if its base size matches the
 * video view set through setVideoClientView, or its base width is zero. All three lock on the
 * view, so a caption can't change mid-draw.
 */
package com.valvovik.sye.syeClient.view

import app.captions.CaptionPainter
import app.captions.CaptionRenderer
import app.captions.CaptionSource
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import app.captions.json.JsonCaptionData
import app.captions.json.MeasurementGlyphs
import com.valvovik.sye.syeClient.closedCaptions.CCType

open class SyeClosedCaptionView @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null)
    : View(context, attrs), CaptionRenderer {

    // onDraw casts this to MeasurementGlyphs, so replacing it with another painter type would
    // throw.
    private var painter: CaptionPainter? = MeasurementGlyphs(this)
    private var currentCaption : CaptionSource? = null

    private var videoClientView: View? = null

    init {
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        synchronized(this) {
            val caption = currentCaption
            if (caption == null || caption.type != CCType.DTVCC) return
            // Nothing is drawn until a video view has been supplied, as BasicSyePlayerView does
            // when it picks its video view.
            val videoClientView = this.videoClientView ?: return

            // The cast assumes every DTVCC caption source is JsonCaptionData.
            val jsonCaptionData = caption as JsonCaptionData
            val captionFrame = jsonCaptionData.frame

            // paint only when the caption frame matches the size of the video view or has no base width
            if ((captionFrame.baseHeight == videoClientView.height
                            && captionFrame.baseWidth == this.videoClientView!!.width)
                            || captionFrame.baseWidth ==0) {
                (painter as MeasurementGlyphs).paint(captionFrame.windows, canvas)
            }
        }
    }

    @Synchronized
    override fun clearText() {
        currentCaption = null
        postInvalidate()
    }

    @Synchronized
    override fun render(syeCCObject: CaptionSource) {
        // Other caption types are ignored and leave the current caption on screen.
        if (syeCCObject.type != CCType.DTVCC) return
        // An empty DTVCC caption clears what is shown instead of being stored.
        currentCaption = if (syeCCObject.isEmpty) null else syeCCObject

        postInvalidate()
    }

    fun setVideoClientView(v: View) {
        this.videoClientView = v
    }
}
