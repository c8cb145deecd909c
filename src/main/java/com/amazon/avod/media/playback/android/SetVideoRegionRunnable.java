package com.amazon.avod.media.playback.android;

import android.widget.RelativeLayout;

import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

/**
 * Applies a {@link VideoRegion} to the surface of an {@link AndroidVideoSurface} on the thread it
 * runs on.
 */
public final class SetVideoRegionRunnable implements Runnable {
    public final AndroidVideoSurface mAndroidVideoSurface;
    public final VideoRegion mVideoRegion;

    /**
     * Simple Constructor.
     *
     * @param androidVideoSurface
     *      The calling {@link AndroidVideoSurface} that is going to host this runnable.
     * @param videoRegion
     *      The {@link VideoRegion} used as the target region
     */
    public SetVideoRegionRunnable (@Nonnull final AndroidVideoSurface androidVideoSurface,
                                   @Nonnull final VideoRegion videoRegion) {
        mAndroidVideoSurface = androidVideoSurface;
        mVideoRegion = videoRegion;
    }

    @Override
    public void run() {
        // Holds the surface's mutex so create, destroy and setDimensions cannot change
        // mSurfaceView while the region is applied.
        synchronized (mAndroidVideoSurface.mMutex) {
            // Returns quietly if the surface is not created yet or has already been destroyed.
            if (mAndroidVideoSurface.mSurfaceView == null
                    || mAndroidVideoSurface.mSurfaceView.getHolder() == null) {
                return;
            }
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    mVideoRegion.getWidth(), mVideoRegion.getHeight());
            // A region of 1280x720 with fromTop 40 and fromLeft 0 gives a 1280x720 view placed 40
            // px below the parent's top edge.
            params.topMargin = mVideoRegion.getFromTop();
            params.leftMargin = mVideoRegion.getFromLeft();
            mAndroidVideoSurface.mSurfaceView.setLayoutParams(params);
            ((FixedDimensionView) mAndroidVideoSurface.mSurfaceView).setFixedDimensions(
                    mVideoRegion.getWidth(), mVideoRegion.getHeight());
            // Tells a later setDimensions call to restore centred layout.
            mAndroidVideoSurface.mCustomLayoutParamsApplied = true;
            DLog.logf("AndroidVideoSurface setVideoRegion %s", mVideoRegion);
        }
    }
}
