/*
 * Manages the on-screen diagnostic overlays for smooth-streaming playback. Each overlay view is
 * built lazily, attached to the anchor view held by the base controller, and registered with the
 * data collector so it receives diagnostic updates. Each show method checks a view field or a base
 * flag first, so repeated calls do not create a second copy. The graph, CDN, quality-score and
 * info-string hide methods undo this by hiding, removing, unregistering and nulling the view, so
 * the next show builds a new one. Graph overlays draw into a screen-sized bitmap used as the view
 * background, with positions derived from the device screen size.
 */
package com.amazon.avod.playback.smoothstream.diagnostics

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.view.View

import com.amazon.avod.media.diagnostics.BaseDiagnosticsController
import com.amazon.avod.media.diagnostics.DiagnosticsController
import com.amazon.avod.media.framework.platform.DeviceConfiguration
import com.google.common.base.Preconditions

/**
 * All three constructor arguments are nullable for callers, but the init block rejects a null one,
 * so the non-null fields below are always set once construction finishes.
 */
class SmoothStreamingDiagnosticsController(configuration: DeviceConfiguration?, collector: DiagnosticDataCollector?, config: DiagnosticsConfig?) : BaseDiagnosticsController() {
    /**
     * Only one of this view and mSmoothStreamingDiagnosticText is made visible by
     * showDiagnosticInfoString, chosen by config and touchscreen support.
     */
    @JvmField var mAmazonPlayerDiagnosticsView: AmazonPlayerDiagnosticsView? = null
    @JvmField var mCdnGraphView: CdnGraphView? = null
    /**
     * Every overlay is registered here when it is created and unregistered when it is hidden. This
     * is how overlays receive new diagnostic data.
     */
    @JvmField val mDataCollector: DiagnosticDataCollector
    @JvmField val mDeviceConfig: DeviceConfiguration
    @JvmField val mDiagnosticsConfig: DiagnosticsConfig
    /**
     * Non-null only while the bandwidth/buffer graph exists. hideDiagnosticGraph resets it to
     * null, which makes showDiagnosticGraph build a fresh view next time.
     */
    @JvmField var mGraphView: GraphSurfaceView? = null
    @JvmField var mInternalStateView: DiagnosticInternalStateView? = null
    @JvmField var mQualityScoreView: QualityScoreView? = null
    @JvmField var mSmoothStreamingDiagnosticText: SmoothStreamDiagnosticTextView? = null
    /**
     * This view is registered with the collector but is never added to the anchor view by this
     * class.
     */
    @JvmField var mDiagnosticToastView: DiagnosticToastView? = null
    /**
     * Removes the base class's mDiagnosticText and each overlay view that is currently set from
     * the anchor, then drops the anchor. The internal-state and toast views are not touched here.
     */
    override fun dispose() {
        if (mAnchorView != null && mDiagnosticText != null) {
            mAnchorView!!.removeView(mDiagnosticText)
        }
        // Every removal below needs the anchor, so a controller without one stops after the first
        // check.
        if (mAnchorView == null) {
            return
        }
        if (mGraphView != null) {
            mAnchorView!!.removeView(mGraphView)
        }
        if (mSmoothStreamingDiagnosticText != null) {
            mAnchorView!!.removeView(mSmoothStreamingDiagnosticText)
        }
        if (mAmazonPlayerDiagnosticsView != null) {
            mAnchorView!!.removeView(mAmazonPlayerDiagnosticsView)
        }
        if (mCdnGraphView != null) {
            mAnchorView!!.removeView(mCdnGraphView)
        }
        if (mQualityScoreView != null) {
            mAnchorView!!.removeView(mQualityScoreView)
        }
        // With the anchor null, every show method that tests mAnchorView returns without doing
        // anything.
        mAnchorView = null
    }

    /**
     * The null check makes a second call harmless. Nulling the field afterwards is what lets
     * showDiagnosticCdnGraph create a new view, because it returns early while a view exists.
     */
    override fun hideDiagnosticCdnGraph() {
        if (mCdnGraphView == null) {
            return
        }
        mCdnGraphView!!.visibility = View.GONE
        detachOverlay(mCdnGraphView!!)
        mCdnGraphView = null
        mDiagnosticCdnGraphEnabled = false
    }

    /**
     * Keyed on the visibility flag rather than the view field. The bandwidth scale is cleared even
     * when no graph was showing.
     */
    override fun hideDiagnosticGraph() {
        if (mDiagnosticGraphIsVisible) {
            mGraphView!!.visibility = View.GONE
            detachOverlay(mGraphView!!)
            mDiagnosticGraphIsVisible = false
            mGraphView = null
        }
        // showDiagnosticGraph sets this again on every call, so it is null only while the graph is
        // hidden.
        mBandwidthScale = null
    }

    /**
     * Either text view may exist, depending on which branch showDiagnosticInfoString took, so both
     * are checked. Without an anchor, nothing changes and the enabled flag stays set.
     */
    override fun hideDiagnosticInfoString() {
        if (!mDiagnosticInfoStringEnabled || mAnchorView == null) {
            return
        }
        if (mAmazonPlayerDiagnosticsView != null) {
            mAmazonPlayerDiagnosticsView!!.visibility = View.GONE
            detachOverlay(mAmazonPlayerDiagnosticsView!!)
            mAmazonPlayerDiagnosticsView = null
        }
        if (mSmoothStreamingDiagnosticText != null) {
            mSmoothStreamingDiagnosticText!!.visibility = View.GONE
            detachOverlay(mSmoothStreamingDiagnosticText!!)
            mSmoothStreamingDiagnosticText = null
        }
        mDiagnosticInfoStringEnabled = false
    }

    /** Takes a hidden overlay off the anchor view and stops its updates. */
    private fun <T> detachOverlay(view: T) where T : View, T : DiagnosticUpdateListener {
        // With no anchor, the removal is skipped, but the view is still unregistered from the
        // collector.
        mAnchorView?.removeView(view)
        mDataCollector.unregisterDiagnosticUpdateListener(view)
    }

    /**
     * The toast view was only registered, never attached, so unregistering and dropping it is the
     * whole teardown.
     */
    override fun hideDiagnosticToast() {
        if (mDiagnosticToastView != null) {
            mDataCollector.unregisterDiagnosticUpdateListener(mDiagnosticToastView!!)
            mDiagnosticToastView = null
        }
    }

    /**
     * Only hides the view. It stays registered and kept in the field, so showInternalState reuses
     * it instead of building another.
     */
    override fun hideInternalState() {
        if (!mInternalStateVisible || mAnchorView == null) {
            return
        }
        mInternalStateView!!.setVisibility(View.GONE)
        mInternalStateVisible = false
    }

    /**
     * Same teardown order as the CDN graph: hide, detach, null the field, clear the base flag. The
     * last two steps let showQualityScoreGraph rebuild it.
     */
    override fun hideQualityScoreGraph() {
        if (mQualityScoreView == null) {
            return
        }
        mQualityScoreView!!.setVisibility(View.GONE)
        detachOverlay(mQualityScoreView!!)
        mQualityScoreView = null
        mQualityScoreGraphEnabled = false
    }

    /**
     * Builds the CDN graph once and places it 50 px from the right edge with its bottom at
     * mid-screen. Each side is 35% of the screen. On a 1920x1080 screen, xEnd is 1870 and yEnd is
     * 540, so the box runs from x 1198 to 1870 and from y 540 up to 162.
     */
    override fun showDiagnosticCdnGraph() {
        if (mAnchorView == null || mCdnGraphView != null) {
            return
        }
        mCdnGraphView = CdnGraphView(mAnchorView!!.context)
        val screenWidth = mDeviceConfig.screenWidth
        val screenHeight = mDeviceConfig.screenHeight
        // Zero image alpha leaves only the background bitmap, set further down, visible as the
        // drawing surface.
        mCdnGraphView?.setImageAlpha(0)
        val xEnd = screenWidth.toFloat() - 50f //bottom right x value
        val yEnd = screenHeight.toFloat() * 0.50f //bottom right y value
        // The first point is the bottom-left corner and the second the top-right, with 30 as the
        // base thickness. Y values shrink upward because screen coordinates grow downward.
        mCdnGraphView?.mCdnPlotter?.initBase(PointF(xEnd - screenWidth.toFloat() * 0.35f, yEnd),
                PointF(xEnd, yEnd - screenHeight.toFloat() * 0.35f),
                30)
        // Height and width are read from the plotter after initBase has received the corners. The
        // subtracted 30 matches the base thickness passed above.
        mCdnGraphView?.mCdnPlotter?.cdnGraphHeight = mCdnGraphView?.mCdnPlotter?.height!! - 30 - 100
        mCdnGraphView?.mCdnPlotter?.cdnGraphWidth = mCdnGraphView?.mCdnPlotter?.width!! - 50 + 0
        // The latency, bandwidth and QoE series each get a text paint and a filled point paint in
        // the same colour, so points and labels match.
        mCdnGraphView?.mCdnPlotter?.latencyPaint = Paint().apply {
            color = CdnGraphPlotter.COLOR_LATENCY
        }
        mCdnGraphView?.mCdnPlotter?.latencyPaint!!.typeface = Typeface.MONOSPACE
        mCdnGraphView?.mCdnPlotter?.latencyPaint!!.textSize = 20f
        mCdnGraphView?.mCdnPlotter?.latencyPointPaint = Paint().apply {
            color = CdnGraphPlotter.COLOR_LATENCY
            style = Paint.Style.FILL_AND_STROKE
        }
        mCdnGraphView?.mCdnPlotter?.bandwidthPaint = Paint().apply {
            color = CdnGraphPlotter.COLOR_BANDWIDTH
        }
        mCdnGraphView?.mCdnPlotter?.bandwidthPaint!!.typeface = Typeface.MONOSPACE
        mCdnGraphView?.mCdnPlotter?.bandwidthPaint!!.textSize = 20f
        mCdnGraphView?.mCdnPlotter?.bandwidthPointPaint = Paint().apply {
            color = CdnGraphPlotter.COLOR_BANDWIDTH
            style = Paint.Style.FILL_AND_STROKE
        }
        mCdnGraphView?.mCdnPlotter?.qoePaint = Paint().apply {
            color = CdnGraphPlotter.COLOR_QOE
        }
        mCdnGraphView?.mCdnPlotter?.qoePaint!!.typeface = Typeface.MONOSPACE
        mCdnGraphView?.mCdnPlotter?.qoePaint!!.textSize = 20f
        mCdnGraphView?.mCdnPlotter?.qoePointPaint = Paint().apply {
            color = CdnGraphPlotter.COLOR_QOE
            style = Paint.Style.FILL_AND_STROKE
        }
        mCdnGraphView?.mCdnPlotter?.axisTextPaint = Paint().apply {
            color = Color.WHITE
            textSize = 14f
        }
        // A semi-transparent black fill with alpha 100 of 255, drawn as a backdrop behind the
        // plot.
        mCdnGraphView?.mCdnPlotter?.rectPaint = Paint().apply {
            color = Color.BLACK
            alpha = 100
            style = Paint.Style.FILL
        }
        mCdnGraphView?.mCdnPlotter?.axisLinePaint = Paint().apply {
            color = Color.GRAY
            strokeWidth = 2f
        }
        mCdnGraphView?.mCdnPlotter?.cdnPaint = Paint().apply {
            color = Color.WHITE
            textSize = 25f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        //Create canvas and bitmap
        val bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888)
        // With no density, the BitmapDrawable below draws the bitmap at its pixel size instead of
        // rescaling it for the display density.
        bitmap.density = Bitmap.DENSITY_NONE

        // Initialize canvas with bitmap
        mCdnGraphView?.mCanvas = Canvas(bitmap!!)
        mCdnGraphView?.background = BitmapDrawable(mCdnGraphView?.resources, bitmap)
        mAnchorView!!.addView(mCdnGraphView)
        // Registration happens only after the view is attached. From this point the collector
        // delivers updates to the view.
        mDataCollector.registerDiagnosticUpdateListener(mCdnGraphView!!)
        mCdnGraphView?.visibility = View.VISIBLE
        mDiagnosticCdnGraphEnabled = true
    }

    /**
     * Has three stages: return without an anchor, build and attach the view only when none exists,
     * and always apply the scale. A second call while visible therefore only changes the axis
     * scale.
     */
    override fun showDiagnosticGraph(scale: DiagnosticsController.BandwidthScale, isCompactViewEnabled: Boolean) {
        if (mAnchorView == null) {
            return
        }
        if (!mDiagnosticGraphIsVisible) {
            if (mGraphView == null) {
                mGraphView = GraphSurfaceView(mAnchorView!!.context)
                val screenWidth = mDeviceConfig.screenWidth
                val screenHeight = mDeviceConfig.screenHeight

                //Make Wholly transparent
                mGraphView?.setImageAlpha(0)
                // Initialize graph base with start and end values of x and y, base thickness
                val xStart = if (isCompactViewEnabled) { screenWidth.toFloat() * mGraphView!!.mDebugGraphViewConfig.compactViewStartXOffset }
                else { screenWidth.toFloat() * mGraphView!!.mDebugGraphViewConfig.regularViewStartXOffset }

                // yStart is the bottom edge of the bandwidth plot. The plot extends upward by
                // graphHeight, and the buffer plot sits directly above it.
                val yStart = if (isCompactViewEnabled) { screenHeight.toFloat() * mGraphView!!.mDebugGraphViewConfig.compactViewStartYOffset }
                else { screenHeight.toFloat() * mGraphView!!.mDebugGraphViewConfig.regularViewStartYOffset }

                val graphHeight = if (isCompactViewEnabled) { screenHeight.toFloat() * mGraphView!!.mDebugGraphViewConfig.compactBandwidthGraphHeightFactor }
                else { screenHeight.toFloat() * mGraphView!!.mDebugGraphViewConfig.regularBandwidthGraphHeightFactor }

                val bufferGraphHeight = if (isCompactViewEnabled) { screenHeight.toFloat() * mGraphView!!.mDebugGraphViewConfig.compactBufferGraphHeightFactor }
                else { screenHeight.toFloat() * mGraphView!!.mDebugGraphViewConfig.regularBufferGraphHeightFactor }

                // In regular view the graph spans a full screen width from xStart. Only compact
                // view narrows it by its width factor.
                val xEnd = xStart + if (isCompactViewEnabled) { screenWidth.toFloat() * mGraphView!!.mDebugGraphViewConfig.compactViewGraphWidthFactor }
                else { screenWidth.toFloat() }

                // For example, if yStart were 900 and graphHeight 300, the bandwidth plot would
                // span y 900 to 600, and the buffer plot would start at 600 and go upward.
                val yEnd = yStart - graphHeight

                // The base thickness of 40 passed here is subtracted again when mLineGraphHeight
                // is computed below.
                mGraphView?.mBandwidthPlotter?.initBase(PointF(xStart, yStart),
                        PointF(xEnd, yEnd),
                        40)

                mGraphView?.mBandwidthPlotter?.mIsCompactViewEnabled = isCompactViewEnabled
                val colorLightBule = BandwidthGraphPlotter.COLOR_LIGHT_BULE
                val colorGoldYellow = BandwidthGraphPlotter.COLOR_GOLD_YELLOW
                val colorDarkPink = BandwidthGraphPlotter.COLOR_DARK_PINK

                // Usable line-graph height is the plotter height minus the 40 base and a further
                // 25.
                mGraphView?.mBandwidthPlotter?.mLineGraphHeight = mGraphView?.mBandwidthPlotter?.height!! - 40 - 25
                // Set before the bandwidth-error and buffering paints because their stroke widths
                // are read from it. At a plotter height of 300 this is 3 px.
                mGraphView?.mBandwidthPlotter?.thickStrokeWidth = mGraphView?.mBandwidthPlotter?.height!! * 0.01f
                // Current, upgrade, baseline and audio bitrates each get a point paint and a line
                // paint sharing one colour, so each series reads as one colour.
                mGraphView?.mBandwidthPlotter?.mBitratePoint = Paint().apply {
                    color = Color.RED
                    style = Paint.Style.FILL_AND_STROKE
                }
                mGraphView?.mBandwidthPlotter?.mUpgradeBitratePoint = Paint().apply {
                    color = colorLightBule
                    style = Paint.Style.FILL_AND_STROKE
                }
                mGraphView?.mBandwidthPlotter?.mBaselineBitratePoint = Paint().apply {
                    color = colorGoldYellow
                    style = Paint.Style.FILL_AND_STROKE
                }
                mGraphView?.mBandwidthPlotter?.mAudioBitratePoint = Paint().apply {
                    color = colorDarkPink
                    style = Paint.Style.FILL_AND_STROKE
                }
                mGraphView?.mBandwidthPlotter?.mBitrateLine = Paint().apply {
                    color = Color.RED
                    textSize = 16f
                }
                mGraphView?.mBandwidthPlotter?.mBitrateLine!!.typeface = Typeface.MONOSPACE
                mGraphView?.mBandwidthPlotter?.mBitrateCapLine = Paint().apply {
                    color = Color.BLUE
                    textSize = 16f
                }
                mGraphView?.mBandwidthPlotter?.mBitrateCapLine!!.typeface = Typeface.MONOSPACE
                mGraphView?.mBandwidthPlotter?.mUpgradeBitrateLine = Paint().apply {
                    color = colorLightBule
                    textSize = 16f
                }

                mGraphView?.mBandwidthPlotter?.mBaselineBitrateLine = Paint().apply {
                    color = colorGoldYellow
                    textSize = 16f
                }

                mGraphView?.mBandwidthPlotter?.mAudioBitrateLine = Paint().apply {
                    color = colorDarkPink
                    textSize = 16f
                }
                mGraphView?.mBandwidthPlotter?.mAudioBitrateLine!!.typeface = Typeface.MONOSPACE
                mGraphView?.mBandwidthPlotter?.mAudioBitrateCapLine = Paint().apply {
                    color = Color.CYAN
                    textSize = 16f
                }
                mGraphView?.mBandwidthPlotter?.mAudioBitrateCapLine!!.typeface = Typeface.MONOSPACE
                mGraphView?.mBandwidthPlotter?.mBandwidthPoint = Paint().apply {
                    color = Color.YELLOW
                    alpha = 128
                    style = Paint.Style.FILL_AND_STROKE
                }
                mGraphView?.mBandwidthPlotter?.mBandwidthErrorPoint = Paint().apply {
                    color = Color.MAGENTA
                    alpha = 128
                    strokeWidth = mGraphView?.mBandwidthPlotter?.thickStrokeWidth!!
                    style = Paint.Style.FILL_AND_STROKE
                }
                mGraphView?.mBandwidthPlotter?.mBufferingPoint = Paint().apply {
                    color = Color.CYAN
                    alpha = 128
                    strokeWidth = mGraphView?.mBandwidthPlotter?.thickStrokeWidth!!
                }
                mGraphView?.mBandwidthPlotter?.mBandwidthLine = Paint().apply {
                    color = Color.YELLOW
                    strokeWidth = 2f
                    textSize = 16f
                }
                mGraphView?.mBandwidthPlotter?.mBandwidthLine!!.typeface = Typeface.MONOSPACE;
                // Both CDN-switch line paints take their width from the plotter's own
                // mMediumStrokeWidth, which this method does not set.
                mGraphView?.mBandwidthPlotter?.mCdnSwitchedLine = Paint().apply {
                    color = Color.WHITE
                    alpha = 128
                    style = Paint.Style.FILL_AND_STROKE
                    strokeWidth = mGraphView?.mBandwidthPlotter?.mMediumStrokeWidth!!
                }

                mGraphView?.mBandwidthPlotter?.mQoeTriggeredCdnSwitchedLine = Paint().apply {
                    color = Color.RED
                    alpha = 128
                    style = Paint.Style.FILL_AND_STROKE
                    strokeWidth = mGraphView?.mBandwidthPlotter?.mMediumStrokeWidth!!
                }

                mGraphView?.mBandwidthPlotter?.mCdnSwitchedText = Paint().apply {
                    color = Color.WHITE
                    alpha = 255
                    strokeWidth = 2f
                    textSize = 16f
                }
                mGraphView?.mBandwidthPlotter?.mManifestRefreshLine  = Paint().apply {
                    color = Color.GREEN
                    strokeWidth = mGraphView?.mBandwidthPlotter?.mMediumStrokeWidth!!
                }
                mGraphView?.mBandwidthPlotter?.mPlayHeadLine  = Paint().apply {
                    color = Color.GREEN
                    strokeWidth = mGraphView?.mBandwidthPlotter?.mMediumStrokeWidth!!
                }
                mGraphView?.mBandwidthPlotter?.mPlayHeadText = Paint().apply {
                    color = Color.GREEN
                    textSize = 16f
                    textAlign = Paint.Align.CENTER
                }
                // No colour is set, so the paint's default is used. The RIGHT alignment anchors
                // resolution labels at their right end.
                mGraphView?.mBandwidthPlotter?.mResolutionPaint = Paint().apply {
                    textSize = 14f
                    textAlign = Paint.Align.RIGHT
                }
                mGraphView?.mBandwidthPlotter?.mResolutionSchemeLine = Paint().apply {
                    strokeWidth = mGraphView?.mBandwidthPlotter?.mMediumStrokeWidth!!
                    textSize = 16f
                }
                mGraphView?.mBandwidthPlotter?.mResolutionSchemeLine!!.typeface = Typeface.MONOSPACE;

                // Only the compact layout gets a backdrop rectangle paint. In regular view
                // mRectPaint is left as the plotter already has it.
                if (mGraphView?.mBandwidthPlotter!!.mIsCompactViewEnabled) {
                    mGraphView?.mBandwidthPlotter!!.mRectPaint = Paint().apply {
                        color = Color.BLACK
                        alpha = 100
                        style = Paint.Style.FILL
                    }
                }

                // Initialize graph base with start and end values of x and y, base thickness
                mGraphView?.mBufferPlotter?.initBase(PointF(xStart, yEnd),
                        PointF(xEnd, yEnd - bufferGraphHeight),
                        0)
                mGraphView?.mBufferPlotter?.mIsCompactViewEnabled = isCompactViewEnabled
                mGraphView?.mBufferPlotter?.mBarGraphHeight = mGraphView?.mBufferPlotter?.height!! - 0 - 40
                // Paint for the memory bar
                mGraphView?.mBufferPlotter?.mMemoryBarPaint = Paint().apply {
                    color = 0xFFFF8C00.toInt()
                    strokeWidth = 5f
                    typeface = Typeface.DEFAULT_BOLD
                    textSize = 16f
                    alpha = 164
                }
                // Paint for the native bar
                mGraphView?.mBufferPlotter?.mNativeBarPaint = Paint().apply {
                    color = Color.RED
                    strokeWidth = 5f
                    typeface = Typeface.DEFAULT_BOLD
                    textSize = 16f
                    alpha = 164
                }

                if (mGraphView?.mBufferPlotter!!.mIsCompactViewEnabled) {
                    mGraphView?.mBufferPlotter!!.mRectPaint = Paint().apply {
                        color = Color.BLACK
                        alpha = 100
                        style = Paint.Style.FILL
                    }
                }
                // Both plotters go into the view's graph list, bandwidth first.
                mGraphView?.mGraphList?.add(mGraphView?.mBandwidthPlotter!!)
                mGraphView?.mGraphList?.add(mGraphView?.mBufferPlotter!!)

                //Create canvas and bitmap
                val bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888)
                bitmap.density = Bitmap.DENSITY_NONE

                // Initialize canvas with bitmap
                mGraphView?.mCanvas = Canvas(bitmap!!)
                mGraphView?.background = BitmapDrawable(mGraphView?.resources, bitmap)
                // A view added later sits above earlier children, so the checks below raise any
                // other existing overlays back above this screen-sized graph.
                mAnchorView!!.addView(mGraphView)
                if (mSmoothStreamingDiagnosticText != null) {
                    // Invalidating the anchor redraws it with the new child order.
                    mSmoothStreamingDiagnosticText?.bringToFront()
                    mAnchorView!!.invalidate()
                }
                if (mAmazonPlayerDiagnosticsView != null) {
                    mAmazonPlayerDiagnosticsView?.bringToFront()
                    mAnchorView!!.invalidate()
                }
                if (mCdnGraphView != null) {
                    mCdnGraphView?.bringToFront()
                    mAnchorView!!.invalidate()
                }
                if (mQualityScoreView != null) {
                    mQualityScoreView?.bringToFront()
                    mAnchorView!!.invalidate()
                }
                // The graph is registered only on first build. A reshow of a still-existing view
                // does not register it again.
                mDataCollector.registerDiagnosticUpdateListener(mGraphView!!)
            }

            mGraphView?.visibility = View.VISIBLE
            mDiagnosticGraphIsVisible = true
        }

        mBandwidthScale = scale
        // The non-null assertion holds here, because an anchored controller with a hidden graph
        // has just built mGraphView above.
        mGraphView!!.mBandwidthPlotter.setAxisScale(scale)
    }

    /**
     * Picks one of two text views on each first show. The enabled flag is set only when an anchor
     * exists, so a call without one can be retried later.
     */
    override fun showDiagnosticInfoString() {
        if (mDiagnosticInfoStringEnabled) {
            return
        }
        if (mAnchorView != null) {
            // Touchscreen support is read from the anchor's context on each call, so the choice is
            // made per show, not cached.
            val PKG_MANAGER = mAnchorView!!.context.packageManager
            val isTouchscreen = PKG_MANAGER.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

            // Use the Amazon player view on touchscreen devices when enabled, otherwise the text view
            if (mDiagnosticsConfig.mIsAmazonPlayerDiagnosticsViewEnabled.getValue() && isTouchscreen) {
                // An already-built view is reused and only made visible again, avoiding a second
                // addView or registration.
                if (mAmazonPlayerDiagnosticsView == null) {
                    mAmazonPlayerDiagnosticsView = AmazonPlayerDiagnosticsView(mAnchorView!!.context)
                    mAnchorView!!.addView(mAmazonPlayerDiagnosticsView)
                    mDataCollector.registerDiagnosticUpdateListener(mAmazonPlayerDiagnosticsView!!)
                }
                mAmazonPlayerDiagnosticsView!!.visibility = View.VISIBLE
            } else {
                if (mSmoothStreamingDiagnosticText == null) {
                    mSmoothStreamingDiagnosticText = SmoothStreamDiagnosticTextView(mAnchorView!!.context)
                    mAnchorView!!.addView(mSmoothStreamingDiagnosticText)
                    mDataCollector.registerDiagnosticUpdateListener(mSmoothStreamingDiagnosticText!!)
                }
                mSmoothStreamingDiagnosticText!!.visibility = View.VISIBLE
            }
            mDiagnosticInfoStringEnabled = true
        }
    }

    /**
     * Created and registered at most once. Unlike the other show methods, it has no anchor check
     * before reading mAnchorView.
     */
    override fun showDiagnosticToast() {
        if (mDiagnosticToastView == null) {
            mDiagnosticToastView = DiagnosticToastView(mAnchorView!!.context)
            mDataCollector.registerDiagnosticUpdateListener(mDiagnosticToastView!!)
        }
    }

    override fun showInternalState() {
        if (mInternalStateVisible || mAnchorView == null) {
            return
        }
        if (mInternalStateView == null) {
            // The anchor is passed into the view's constructor instead of being added with addView
            // here.
            mInternalStateView = DiagnosticInternalStateView(mAnchorView!!.context, mAnchorView!!)
            mDataCollector.registerDiagnosticUpdateListener(mInternalStateView!!)
        }
        // Reached on the first show and after hideInternalState, which keeps the same view
        // instance.
        mInternalStateView!!.setVisibility(View.VISIBLE)
        mInternalStateVisible = true
    }

    /**
     * Same layout scheme as the CDN graph, but the bottom edge sits at 99% of screen height. On
     * 1920x1080, xEnd is 1870 and yEnd is 1069.2, giving a box from x 1198 to 1870 and y 1069.2 up
     * to 691.2, below the CDN box.
     */
    override fun showQualityScoreGraph() {
        if (mAnchorView == null || mQualityScoreView != null) {
            return
        }
        mQualityScoreView = QualityScoreView(mAnchorView!!.context)
        val screenWidth = mDeviceConfig.screenWidth
        val screenHeight = mDeviceConfig.screenHeight
        mQualityScoreView?.setImageAlpha(0)
        // xEnd is an Int here, unlike the CDN graph. It is widened to Float where the corner
        // points are built.
        val xEnd = screenWidth - 50
        val yEnd = screenHeight.toFloat() * 0.99f
        mQualityScoreView?.qualityScorePlotter?.initBase(PointF(xEnd - screenWidth.toFloat() * 0.35f, yEnd),
                PointF(xEnd.toFloat(), yEnd - screenHeight.toFloat() * 0.35f),
                30)
        // Reads the plotter height and width after initBase, with the same 30 base and 100 reserve
        // as the CDN graph.
        mQualityScoreView?.qualityScorePlotter?.qualityScoreHeight = mQualityScoreView?.qualityScorePlotter?.height!! - 30 - 100
        mQualityScoreView?.qualityScorePlotter?.qualityScoreWidth = mQualityScoreView?.qualityScorePlotter?.width!! - 50 + 0
        mQualityScoreView?.qualityScorePlotter?.qualityScorePaint = Paint().apply {
            color = Color.WHITE
            textSize = 25f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        mQualityScoreView?.qualityScorePlotter?.qualityScorePointPaint = Paint().apply {
            color = QualityScorePlotter.COLOR_QUALITY_SCORE
            style = Paint.Style.FILL_AND_STROKE
        }
        mQualityScoreView?.qualityScorePlotter?.axisTextPaint = Paint().apply {
            color = Color.WHITE
            textSize = 14f
        }
        mQualityScoreView?.qualityScorePlotter?.rectPaint = Paint().apply {
            color = Color.BLACK
            alpha = 100
            style = Paint.Style.FILL
        }
        mQualityScoreView?.qualityScorePlotter?.axisLinePaint = Paint().apply {
            color = Color.GRAY
            strokeWidth = 2f
        }
        mQualityScoreView?.qualityScorePlotter?.avgBitratePaint = Paint().apply {
            color = QualityScorePlotter.COLOR_VIOLET
            typeface = Typeface.MONOSPACE
            textSize = 20f
        }
        //Create canvas and bitmap
        val bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888)
        bitmap.density = Bitmap.DENSITY_NONE

        // Initialize canvas with bitmap
        mQualityScoreView?.mCanvas = Canvas(bitmap!!)
        mQualityScoreView?.setBackground(BitmapDrawable(mQualityScoreView?.getResources(), bitmap))
        mAnchorView!!.addView(mQualityScoreView)
        mDataCollector.registerDiagnosticUpdateListener(mQualityScoreView!!)
        mQualityScoreView?.setVisibility(View.VISIBLE)
        // With the flag set and the field non-null, later calls return early until
        // hideQualityScoreGraph clears both.
        mQualityScoreGraphEnabled = true
    }

    init {
        // checkNotNull throws a NullPointerException carrying the given name when an argument is
        // null. The following !! only narrows the nullable type for the non-null field.
        mDeviceConfig = Preconditions.checkNotNull(configuration, "deviceConfig")!!
        mDataCollector = Preconditions.checkNotNull(collector, "dataCollector")!!
        mDiagnosticsConfig = Preconditions.checkNotNull(config, "diagnosticsConfig")!!
    }
}
