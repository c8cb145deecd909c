/*
 * Derives vsync timing from the default display's refresh rate and checks whether frame release
 * times drift from presentation times since a sync point. The constructor reads the rate once,
 * clamps it, and fixes the vsync period and an offset at 80% of it. A shared sampler on its own
 * handler thread gets a Choreographer and, once callbacks are posted, records the latest vsync
 * timestamp about every 500 ms.
 */
package com.amazon.avod.media.playback.pipeline;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Choreographer;
import android.view.Display;

import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

/**
 * Helper class to adjust video frame release times for smooth frame releasing.
 */
@TargetApi(16)
public class VideoFrameReleaseTimeHelper {

    public final long mVsyncDurationNs;
    public final long mVsyncOffsetNs;

    public final VSyncSampler mVsyncSampler;

    public long mLastFramePresentationTimeUs;
    public long mSyncFramePresentationTimeNs;
    public long mSyncUnadjustedReleaseTimeNs;
    public long mAdjustedLastFrameTimeNs;
    public long mPendingAdjustedFrameTimeNs;
    public boolean mHaveSync;
    public long mFrameCount;

    public VideoFrameReleaseTimeHelper(final Context context) {
        Preconditions.checkNotNull(context, "context");

        mVsyncSampler = VSyncSampler.INSTANCE;

        final double sNsPerSecond = TimeUnit.SECONDS.toNanos(1);
        final DisplayManager displayManager = (DisplayManager) context.getSystemService(
                Context.DISPLAY_SERVICE);
        float displayRefreshRate = displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRefreshRate();
        // Fall back to 60 Hz when no rate is reported, and cap the rate at 240 Hz.
        if (displayRefreshRate > 0) {
            if (!(displayRefreshRate <= 240)) {
                displayRefreshRate = 240;
            }
        } else {
            displayRefreshRate = 60;
        }
        // At 60 Hz this gives 1e9 / 60 = 16,666,666 ns. A zero, negative or NaN rate falls back to
        // 60 Hz, and 300 Hz is clamped to 240 Hz, giving 4,166,666 ns.
        mVsyncDurationNs = (long) (sNsPerSecond / displayRefreshRate);
        // Multiplying before dividing keeps integer precision, e.g. 16,666,666 * 80 / 100 =
        // 13,333,332 ns.
        mVsyncOffsetNs = (mVsyncDurationNs * 80) / 100;
    }

    /**
     * Returns whether the time elapsed since the sync release time drifts from the time elapsed
     * since the sync frame presentation time by more than the allowed maximum.
     */
    public final boolean isDriftTooLarge(final long frameTimeNs, final long releaseTimeNs) {
        final long sMaxAllowedDrift = 20 * 1000000L;
        final long elapsedFrameTimeNs = frameTimeNs - mSyncFramePresentationTimeNs;
        final long driftNs = (releaseTimeNs - mSyncUnadjustedReleaseTimeNs) - elapsedFrameTimeNs;
        // For example, a frame 33 ms after the sync presentation time that is released 60 ms after
        // the sync release time drifts 27 ms, so this returns true. The sign is ignored, so early
        // releases count as well.
        return Math.abs(driftNs) > sMaxAllowedDrift;
    }

    public static final class VSyncSampler implements
            Choreographer.FrameCallback, Handler.Callback {

        public static final VSyncSampler INSTANCE = new VSyncSampler();

        private static final int CHOREOGRAPHER_SAMPLE_DELAY_MILLIS = 500;

        private static final int MSG_SAMPLE_CHOREOGRAPHER = 0;
        private static final int MSG_SAMPLE_WAIT_FOR_CHOREOGRAPHER = 1;
        private static final int MSG_STOP_CHOREOGRAPHER = 2;

        public final HandlerThread mChoreographerOwnerThread;
        public final Handler mHandler;

        public volatile long mSampledVsyncTimeNs;
        public Choreographer mChoreographer;

        private VSyncSampler() {
            mChoreographerOwnerThread = new HandlerThread("ChoreographerOwner:Handler");
            mChoreographerOwnerThread.start();
            mHandler = new Handler(mChoreographerOwnerThread.getLooper(), this);
            // Choreographer.getInstance is bound to the calling thread's Looper, so it is fetched
            // through this message on the owner thread. No frame callback runs until
            // MSG_SAMPLE_WAIT_FOR_CHOREOGRAPHER is handled.
            mHandler.sendEmptyMessage(MSG_SAMPLE_CHOREOGRAPHER);
        }

        @Override
        public void doFrame(final long frameTimeNanos) {
            // The volatile write lets other threads read the latest sample, and reposting with a
            // 500 ms delay keeps sampling going until the callback is removed.
            mSampledVsyncTimeNs = frameTimeNanos;
            mChoreographer.postFrameCallbackDelayed(this,
                    CHOREOGRAPHER_SAMPLE_DELAY_MILLIS);
        }

        @Override
        public boolean handleMessage(final Message message) {
            switch (message.what) {
                case MSG_SAMPLE_CHOREOGRAPHER:
                    mChoreographer = Choreographer.getInstance();
                    return true;
                case MSG_SAMPLE_WAIT_FOR_CHOREOGRAPHER:
                    // This needs mChoreographer to be set already. The single looper handles
                    // messages in order, so a message sent after construction finds it set.
                    mChoreographer.postFrameCallback(this);
                    return true;
                case MSG_STOP_CHOREOGRAPHER:
                    mChoreographer.removeFrameCallback(this);
                    return true;
                default:
                    return false;
            }
        }
    }
}
