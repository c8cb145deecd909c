/*
 * Adapts the Fovea library singleton to the Upscaler interface. The constructor initializes Fovea
 * with the application context and reads the dynamic-performance flag once, and initialize binds
 * Fovea to a FoveaSurfaceView. Each frame passed to upscaleAndRenderByteBuffer is upscaled and
 * rendered by Fovea, then timed and recorded into a reused UpscaledFrameInfo and the
 * UpscalerStatistics that getUpscalerStatistics hands out. Frame-drop and playback start and stop
 * events are forwarded to Fovea only when that flag was true at construction; otherwise they are
 * just logged.
 */
package com.amazon.avod.upscaler;

import android.content.Context;
import android.util.Size;
import android.view.SurfaceView;

import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.myelin.library.Fovea;
import com.myelin.library.FoveaSurfaceView;
import com.myelin.library.UpscaleInfo;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A {@link Upscaler} implementation using Fovea.
 */
public class FoveaUpscaler implements Upscaler {

    private final Fovea mFovea;
    /**
     * Read once in the constructor, so later config changes do not affect this instance; it gates
     * the three event callbacks.
     */
    private final boolean mDynamicPerformanceEvaluationForUpscalerEnabled;

    private final UpscalerStatistics mUpscalerStatistics;
    /**
     * A single holder whose fields are overwritten on every frame, so it only ever describes the
     * most recent frame.
     */
    private final UpscaledFrameInfo mUpscaledFrameInfo;

    public FoveaUpscaler(final Context appContext) {
        Preconditions.checkNotNull(appContext, "appContext");

        // Uses the Android ticker, while the per-frame stopwatch below uses Guava's default system
        // ticker.
        final Stopwatch initStopwatch = Stopwatch.createStarted(Tickers.ANDROID_TICKER);

        mFovea = Fovea.getInstance();
        Fovea.initWithContext(appContext);

        mUpscalerStatistics = new UpscalerStatistics();
        mUpscaledFrameInfo = new UpscaledFrameInfo();

        mDynamicPerformanceEvaluationForUpscalerEnabled = UpscalerConfig.getInstance().isDynamicPerformanceEvaluationForUpscalerEnabled();

        DLog.logf("Fovea upscaler %s initialize took %s ms",
                mFovea, initStopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    @Override
    public List<Size> getSupportedResolutions() {
        return mFovea.getSupportedResolutions();
    }

    @Override
    public UpscalerStatistics getUpscalerStatistics() {
        return mUpscalerStatistics;
    }

    @Override
    public UpscalerStatus getUpscalerStatus() {
        return UpscalerStatus.fromFoveaUpscalerStatus(mFovea.getUpScalerStatus());
    }

    @Override
    public void initialize(final float bitrateMbps, final SurfaceView foveaSurfaceView) {
        Preconditions.checkNotNull(foveaSurfaceView, "foveaSurfaceView");
        // Fovea accepts only its own SurfaceView subclass, so a plain SurfaceView fails here with
        // IllegalStateException instead of a ClassCastException at the cast.
        Preconditions.checkState(foveaSurfaceView instanceof FoveaSurfaceView,
                "Fovea upscaler must be initialized with an instance of FoveaSurfaceView");
        mFovea.initialize(bitrateMbps, (FoveaSurfaceView) foveaSurfaceView);
    }

    @Override
    public void onFrameDropped() {
        DLog.logf("Fovea upscaler onFrameDropped");
        // When the flag is off, the event is logged but Fovea never hears of it.
        if (mDynamicPerformanceEvaluationForUpscalerEnabled) {
            mFovea.onFrameDropped();
        }

    }

    @Override
    public void onPlaybackStart() {
        DLog.logf("Fovea upscaler onPlaybackStart");
        if (mDynamicPerformanceEvaluationForUpscalerEnabled) {
            mFovea.onPlaybackStart();
        }
    }

    @Override
    public void onPlaybackStop() {
        DLog.logf("Fovea upscaler onPlaybackStop");
        if (mDynamicPerformanceEvaluationForUpscalerEnabled) {
            mFovea.onPlaybackStop();
        }
    }

    @Override
    public boolean upscaleAndRenderByteBuffer(final ByteBuffer yuvByteBuffer,
                                              final int width,
                                              final int height,
                                              final int rowStride,
                                              final int presentationTimeUS,
                                              final int yuvOrder) {
        // Times the Fovea upscale and render call together, so the figure includes rendering and
        // not just upscaling.
        final Stopwatch upscaleStopwatch = Stopwatch.createStarted();
        final UpscaleInfo upscaleInfo = mFovea.upscaleAndRenderByteBuffer(yuvByteBuffer,
                width,
                height,
                rowStride,
                presentationTimeUS,
                yuvOrder);
        // Overwrites the previous frame's values; if Fovea returned null, this throws before
        // statistics are updated.
        mUpscaledFrameInfo.setFromFoveaUpscaleInfo(upscaleInfo);
        final long upscaleAndRenderTime = upscaleStopwatch.elapsed(TimeUnit.MILLISECONDS);

        final UpscaledFrameInfo upscaledFrameInfo = mUpscaledFrameInfo;
        final UpscalerStatistics upscalerStatistics = mUpscalerStatistics;

        // Frames Fovea did not upscale are recorded with zero time; for example, a 12 ms call on a
        // non-upscaled frame reports 0, while an upscaled one reports 12.
        final long frameUpscaleTime = upscaledFrameInfo.mUpscaled ? upscaleAndRenderTime : 0;

        upscalerStatistics.onFrameRendered(
                upscaledFrameInfo.mUpscaled,
                frameUpscaleTime,
                upscaledFrameInfo.mModelName,
                upscaledFrameInfo.mDeviceType,
                upscaledFrameInfo.mUpscaledWidth,
                upscaledFrameInfo.mUpscaledHeight,
                upscaledFrameInfo.mScaleFactor);

        // Returns the flag just copied from Fovea's result, which is the same value passed to the
        // statistics.
        return mUpscaledFrameInfo.mUpscaled;
    }
}
