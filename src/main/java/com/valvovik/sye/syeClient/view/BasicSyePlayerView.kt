/*
 * Inflates a layout holding a stall spinner, a closed caption overlay and two video views, surface
 * and texture, of which only one is visible at a time. Every constructor picks the surface view;
 * setTextureView and setSurfaceView switch the active view and point the caption overlay at it.
 * attachTo and detachFrom register the spinner, the caption view and the active video view with a
 * player, in matching order. onLayout keeps the caption overlay over the video view's position and
 * size.
 */
package com.valvovik.sye.syeClient.view

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.RelativeLayout
import com.valvovik.sye.syeClient.ISyePlayer
import com.valvovik.sye.syeClient.R
import com.valvovik.sye.syeClient.playerListeners.IStateChangeListener

class BasicSyePlayerView : RelativeLayout, ISyePlayerView {
    private val logTag = "BasicSyePlayerView"
    /**
     * The active video view; each constructor sets it through setSurfaceView, so it is initialised
     * before any attach or layout.
     */
    lateinit var view: View

    constructor(context: Context) : super(context) {
        View.inflate(context, R.layout.view_basic_sye_player, this)
        setSurfaceView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(context, R.layout.view_basic_sye_player, this)
        setSurfaceView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        View.inflate(context, R.layout.view_basic_sye_player, this)
        setSurfaceView()
    }

    override fun attachTo(player: ISyePlayer) {
        // These casts assume the layout ids hold those view types; otherwise a ClassCastException
        // is thrown.
        player.addListener(findViewById<View>(R.id.spinner) as IStateChangeListener)
        player.attach(findViewById<View>(R.id.ccView) as SyeClosedCaptionView)
        // Switch views only while detached, since detachFrom acts on whichever view is current,
        // not the one that was attached.
        if(view is TextureView) {
            player.attach(view as TextureView)
        } else if(view is SurfaceView) {
            player.attach(view as SurfaceView)
        }
    }

    override fun detachFrom(player: ISyePlayer) {
        player.removeListener(findViewById<View>(R.id.spinner) as IStateChangeListener)
        player.detach(findViewById<View>(R.id.ccView) as SyeClosedCaptionView)
        if(view is TextureView) {
            player.detach(view as TextureView)
        } else if(view is SurfaceView) {
            player.detach(view as SurfaceView)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Center a surface view in the parent and align the caption view with the video view
        super.onLayout(changed, l, t, r, b)
        // Layout params are replaced only when the bounds changed, centering the surface view
        // inside this layout.
        if (changed) {
            if (view is SurfaceView) {
                val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                view.layoutParams = params
            }
        }
        // Copied on every layout pass, so the overlay follows the video view whenever it moves or
        // resizes.
        val cc = findViewById<SyeClosedCaptionView>(R.id.ccView)!!
        cc.x = view.x
        cc.y = view.y
        cc.layoutParams.width = view.width
        cc.layoutParams.height = view.height
    }

    fun setSurfaceView() {
        // The caption view compares caption frame sizes against this view before painting.
        view = findViewById<View>(R.id.videoSurfaceView)!!
        view.setVisibility(View.VISIBLE)
        val ccView = findViewById<View>(R.id.ccView) as SyeClosedCaptionView
        ccView.setVideoClientView(view)
        // GONE rather than INVISIBLE, so the unused video view takes no space in the layout.
        findViewById<View>(R.id.videoTextureView)!!.setVisibility(View.GONE)
    }

    fun setTextureView() {
        view = findViewById<View>(R.id.videoTextureView)!!
        view.setVisibility(View.VISIBLE)
        val ccView = findViewById<SyeClosedCaptionView>(R.id.ccView)!!
        ccView.setVideoClientView(view)
        findViewById<View>(R.id.videoSurfaceView)!!.setVisibility(View.GONE)
    }

}
