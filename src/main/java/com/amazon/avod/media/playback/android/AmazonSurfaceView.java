/*
 * A SurfaceView that sizes itself in one of three ways when measured: to the video aspect ratio
 * within the space the parent offers, to a fixed pixel size, or by the default SurfaceView
 * measurement. setFitToScreen and setFixedDimensions change the shared fields and request a new
 * layout, and onMeasure reads those fields on the next pass. setFixedDimensions also turns
 * fit-to-screen mode off and, for positive sizes, records their ratio as the video aspect ratio.
 */
package com.amazon.avod.media.playback.android;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

public class AmazonSurfaceView extends SurfaceView implements FixedDimensionView {
    public boolean mFitToScreen;
    /**
     * -1 means no fixed size; onMeasure uses the fixed size only when both dimensions are zero or
     * more.
     */
    public int mFixedHeight = -1;
    public int mFixedWidth = -1;
    public float mVideoAspectRatio = 0.0f;

    public AmazonSurfaceView(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.mFitToScreen) {
            if (this.mVideoAspectRatio <= 0.0f) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // The default measurement from the current spec gives the box. If it is empty, the
            // default measurement is kept.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int measuredWidth = getMeasuredWidth();
            int measuredHeight = getMeasuredHeight();
            if (measuredWidth <= 0 || measuredHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            float width = (float) measuredWidth;
            float height = (float) measuredHeight;
            // Relative deviation of the video aspect ratio from the view's aspect ratio
            float aspectDeviation = this.mVideoAspectRatio / (width / height) - 1.0f;
            // A deviation within 1% counts as a match and keeps the default size.
            if (Math.abs(aspectDeviation) <= 0.01f) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Shrink one dimension so the view matches the video aspect ratio
            if (aspectDeviation > 0.0f) {
                measuredHeight = (int) (width / this.mVideoAspectRatio);
            } else {
                measuredWidth = (int) (height * this.mVideoAspectRatio);
            }
            // Forces the computed size on the surface.
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY));
            return;
        }
        int fixedWidth = this.mFixedWidth;
        // Zero is accepted here and yields an empty view.
        if (fixedWidth < 0 || this.mFixedHeight < 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(fixedWidth, this.mFixedHeight);
        }
    }

    public void setFitToScreen(boolean fitToScreen) {
        this.mFitToScreen = fitToScreen;
        requestLayout();
    }

    @Override
    public void setFixedDimensions(int width, int height) {
        this.mFixedWidth = width;
        this.mFixedHeight = height;
        // Fixed dimensions take over from fit-to-screen mode until setFitToScreen(true) is called
        // again.
        this.mFitToScreen = false;
        if (width > 0 && height > 0) {
            this.mVideoAspectRatio = ((float) width) / ((float) height);
        }
        requestLayout();
    }
}
