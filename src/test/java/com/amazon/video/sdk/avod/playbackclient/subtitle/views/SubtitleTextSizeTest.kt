/*
 * Builds the two subtitle views under an xhdpi configuration, applies a render preset, and
 * compares each view's text size in pixels with the component's mBaseTextSize. TTMLV2TextViewPool
 * receives a hand-built layout carrying the SubtitleContainer and SubtitleView ids.
 * DefaultSubtitleTextController builds its own views inside an empty FrameLayout.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.views

import android.graphics.Typeface
import android.widget.FrameLayout
import android.widget.TextView
import com.amazon.avod.playbackclient.subtitle.views.util.EdgeRenderer
import com.amazon.avod.playbackclient.subtitle.views.util.SubtitleRenderPreset
import com.amazon.imdb.tv.mobile.app.R
import com.amazon.video.sdk.avod.playbackclient.subtitle.views.util.TransformationMethods
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** On a screen of density 2, a preset of scale 1 draws subtitles at the base size in pixels. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class SubtitleTextSizeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * With a scale of 1.0f, the expected size is mBaseTextSize itself, with no scaling to account
     * for.
     */
    private val preset = SubtitleRenderPreset("preset", null, Typeface.DEFAULT, TransformationMethods.NO_OP,
        EdgeRenderer.EdgeType.NONE, 1.0f, -1, 0, 0)

    @Test
    fun ttmlV2ViewsUseBaseSize() {
        val root = FrameLayout(app)
        val container = FrameLayout(app).apply { id = R.id.SubtitleContainer }
        container.addView(TextView(app).apply { id = R.id.SubtitleView })
        root.addView(container)
        val pool = TTMLV2TextViewPool(root, EdgeRenderer())
        // The preset is set on the pool before createTextView, so the new view is created after
        // the preset is in place.
        pool.mSubtitleRenderPreset = preset
        // textSize is in pixels, so the 0.01 tolerance only absorbs float rounding of the integer
        // base size.
        assertEquals(pool.mBaseTextSize.toFloat(), pool.createTextView().textSize, 0.01f)
    }

    @Test
    fun defaultViewUsesBaseSize() {
        val controller = DefaultSubtitleTextController()
        // initializeViews runs before applyRenderPreset, so the preset has a subtitle view to act
        // on.
        controller.initializeViews(FrameLayout(app))
        controller.applyRenderPreset(preset)
        assertEquals(controller.mBaseTextSize.toFloat(), controller.mSubtitleTextView.textSize, 0.01f)
    }
}
