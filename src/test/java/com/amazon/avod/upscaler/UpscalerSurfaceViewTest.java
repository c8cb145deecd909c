/*
 * Checks that fit-to-screen measuring scales the fixed 1600 by 900 video to fit its parent's exact
 * box. Measuring again must give the same size, and a new box must refit the video.
 */
package com.amazon.avod.upscaler;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Fit-to-screen sizes the video surface to the video's aspect ratio inside the box its parent gives. */
@RunWith(RobolectricTestRunner.class)
public class UpscalerSurfaceViewTest {
    /**
     * EXACTLY specs give the view a fixed box, as a parent that sets its child's size would.
     */
    private static int exactly(final int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void fitToScreenKeepsTheVideoRatioOnEveryPass() {
        final UpscalerSurfaceView view = new UpscalerSurfaceView(RuntimeEnvironment.getApplication());
        view.setFixedDimensions(1600, 900);
        view.setFitToScreen(true);

        view.onMeasure(exactly(1000), exactly(1000));
        assertEquals(1000, view.getMeasuredWidth());
        // 900/1600 of 1000 is 562.5, so the width fills the box and the height truncates to 562.
        assertEquals(562, view.getMeasuredHeight());

        view.onMeasure(exactly(1000), exactly(1000));
        assertEquals(1000, view.getMeasuredWidth());
        assertEquals(562, view.getMeasuredHeight());

        // The parent grows, as on rotation: the video fills the new height.
        view.onMeasure(exactly(2000), exactly(1000));
        // Height is now the limit: 1000 × 1600/900 is 1777.8, truncated to 1777.
        assertEquals(1777, view.getMeasuredWidth());
        assertEquals(1000, view.getMeasuredHeight());
    }
}
