/*
 * Animates the displayed video region from one region toward a target and reports every
 * intermediate region to a single listener. setInitialRegion has to seed both regions before any
 * setTarget call, because each animation frame interpolates from mCurrentRegion toward
 * mTargetRegion. setTarget runs performSetTarget directly on the main looper thread, or posts it
 * to the UI handler otherwise. performSetTarget replaces any running ValueAnimator, and each
 * animation frame then calls onAnimationUpdate. mSyncObject guards the two regions and the
 * animator; the listener field is read without the lock.
 */
package com.amazon.avod.playback.renderer;

import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.platform.Handlers;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.util.DLog;

/**
 * Handles animation of the view region of a {@link VideoRegion}
 */
public class VideoRegionInterpolator implements ValueAnimator.AnimatorUpdateListener {
    private ValueAnimator mAnimator;
    private final int mAnimationTimeMilliseconds;
    private final Handler mUiHandler;
    private final Object mSyncObject = new Object();

    private VideoRegionChangeListener mListener;
    private VideoRegion mCurrentRegion;
    private VideoRegion mTargetRegion;

    public interface VideoRegionChangeListener {
        void onVideoRegionChanged(final VideoRegion region);
    }

    public VideoRegionInterpolator() {
        this(PlaybackConfig.INSTANCE, Handlers.UIHandlerHolder.INSTANCE);
    }

    public VideoRegionInterpolator(final PlaybackConfig playbackConfig,
                                   final Handler uiHandler) {
        // The configured millisecond value goes through TimeSpan and is narrowed back to an int
        // duration.
        mAnimationTimeMilliseconds = (int) TimeSpan.fromMilliseconds(playbackConfig.mVideoRegionChangeInterpolationTimeMillis.getValue().intValue()).getTotalMilliseconds();
        mUiHandler = uiHandler;
    }

    private void performSetTarget(final VideoRegion target,
                                  final long animationTimeMilliseconds) {
        synchronized (mSyncObject) {
            // The new start is the previous target, not the partly interpolated region currently
            // on screen.
            mCurrentRegion = mTargetRegion;
            mTargetRegion = target;

            float startingPercentage;
            if (null != mAnimator) {
                // we pick the animation percentage to start the new animation from
                // based on the fraction that had been previously completed
                startingPercentage = 1.0f - mAnimator.getAnimatedFraction();

                // The old animator is cancelled before it is replaced, so it stops driving
                // onAnimationUpdate alongside the new one.
                mAnimator.cancel();
                mAnimator.removeAllListeners();
            } else {
                // With no earlier animation, the new one starts from zero and runs for the full
                // duration.
                startingPercentage = 0.0f;
            }

            // we also scale the animation time based on the percentage that had already been completed
            final float animationCompletePercentage = 1 - startingPercentage;
            // Example: with a 500 ms duration and an old animation 30% done, startingPercentage is
            // 0.7. The new animator then runs from 0.7 to 1.0 over 500 × 0.3 = 150 ms.
            final int scaledAnimationTime = (int) (animationTimeMilliseconds * animationCompletePercentage);

            mAnimator = ValueAnimator.ofFloat(startingPercentage, 1.0f);
            mAnimator.setDuration(scaledAnimationTime);
            mAnimator.addUpdateListener(this);
            mAnimator.start();
        }
    }

    @Override
    public void onAnimationUpdate(final ValueAnimator valueAnimator) {
        final VideoRegion updatedRegion;
        synchronized (mSyncObject) {
            final float percent = (Float) valueAnimator.getAnimatedValue();
            updatedRegion = mCurrentRegion.interpolate(mTargetRegion, percent);
        }

        // The listener is copied to a local, so a concurrent setListener cannot change it between
        // the null check and the call.
        final VideoRegionChangeListener listener = mListener;
        if (null != listener) {
            final String message = "AnimationVideoRegion: %s percent to %s";

            DLog.logf(message, valueAnimator.getAnimatedFraction(), updatedRegion);

            listener.onVideoRegionChanged(updatedRegion);
        }
    }

    public void setInitialRegion(final VideoRegion region) {
        synchronized (mSyncObject) {
            mCurrentRegion = mTargetRegion = region;
        }
    }

    public void setListener(final VideoRegionChangeListener listener) {
        mListener = listener;
    }

    public void setTarget(final VideoRegion target,
                          final boolean animate) {
        // A non-animated change still builds an animator, but with a zero duration.
        final long adjustedAnimationTimeMilliseconds = animate ? mAnimationTimeMilliseconds : 0;

        // ValueAnimator needs a Looper thread, so calls from other threads are posted to
        // mUiHandler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            performSetTarget(target, adjustedAnimationTimeMilliseconds);
        } else {
            mUiHandler.post(() -> performSetTarget(target, adjustedAnimationTimeMilliseconds));
        }
    }
}
