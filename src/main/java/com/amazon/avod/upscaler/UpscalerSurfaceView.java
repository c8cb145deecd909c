/*
 * Surface view that picks its size in one of three ways: fit the video into the parent's box while
 * keeping its aspect ratio, use fixed dimensions, or fall back to default measuring. The aspect
 * ratio is only set by setFixedDimensions, which also turns fit mode off. Fit mode therefore needs
 * a positive setFixedDimensions call first and setFitToScreen(true) after it. Both setters request
 * a layout so onMeasure runs again.
 */
package com.amazon.avod.upscaler;

import android.content.Context;
import android.view.View;

import com.amazon.avod.media.playback.android.FixedDimensionView;
import com.myelin.library.FoveaSurfaceView;

public class UpscalerSurfaceView extends FoveaSurfaceView implements FixedDimensionView
{
    private boolean mFitToScreen;
    private float mVideoAspectRatio;
    private int mFixedWidth;
    private int mFixedHeight;

    public UpscalerSurfaceView(final Context context) {
        super(context);

        mVideoAspectRatio = 0;
        // -1 means no fixed size, since the fixed branch needs both values to be at least 0.
        mFixedWidth = -1;
        mFixedHeight = -1;
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        if (mFitToScreen)
        {
            if (mVideoAspectRatio <= 0)
            {
                // no video info yet
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // The default measurement from the current specs gives the box to fit the video in.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int testWidth = getMeasuredWidth();
            int testHeight = getMeasuredHeight();
            // A box with no area keeps the default measurement, which also avoids dividing by zero
            // in the ratio below.
            if (testWidth <= 0 || testHeight <= 0)
            {
                return;
            }

            float measuredAspectRatio = (float)testWidth / testHeight;
            // Example: a 16:9 video (1.778) in a 1000x1000 box gives an error of 0.778, so the
            // height shrinks to 1000 / 1.778 = 562; within 1% the default size is kept.
            float aspectError = (mVideoAspectRatio / measuredAspectRatio) - 1f;
            final float aspectTolerance = 0.01f;
            if (Math.abs(aspectError) <= aspectTolerance)
            {
                return;
            }

            if (aspectError > 0)
            {
                // video is wider than view, reduce height to fit
                testHeight = (int)(testWidth / mVideoAspectRatio);
            }
            else
            {
                // video is taller than view, reduce width to fit
                testWidth = (int)(testHeight * mVideoAspectRatio);
            }

            // EXACTLY specs make the second super measurement take the reduced size instead of the
            // parent's box.
            int testWidthSpec = View.MeasureSpec.makeMeasureSpec(testWidth, View.MeasureSpec.EXACTLY);
            int testHeightSpec = View.MeasureSpec.makeMeasureSpec(testHeight, View.MeasureSpec.EXACTLY);
            super.onMeasure(testWidthSpec, testHeightSpec);
        }

        else if (mFixedWidth >= 0 && mFixedHeight >= 0)
        {
            // Parent specs are ignored here; zero is accepted, although the aspect ratio is only
            // updated for positive sizes.
            setMeasuredDimension(mFixedWidth, mFixedHeight);
        }

        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setFitToScreen(final boolean fitToScreen)
    {
        mFitToScreen = fitToScreen;
        requestLayout();
    }

    @Override
    public void setFixedDimensions(final int width, final int height)
    {
        mFixedWidth = width;
        mFixedHeight = height;

        mFitToScreen = false;

        if (width > 0 && height > 0)
        {
            mVideoAspectRatio = (float)width / height;
        }

        requestLayout();
    }
}
