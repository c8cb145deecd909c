/*
 * Collects per-frame rendering statistics for the upscaler: each onFrameRendered call bumps the
 * rendered count, overwrites the last-frame fields, and adds to the totals only for upscaled
 * frames. The getters derive averages and percentages from those totals on demand, and reset
 * returns every field to its starting value.
 */
package com.amazon.avod.upscaler;

public class UpscalerStatistics {
    /**
     * The last-rendered fields are overwritten on every frame, upscaled or not, so they always
     * describe the most recent frame.
     */
    private String mLastRenderedDeviceType;
    private String mLastRenderedModelName;
    private double mLastRenderedScaleFactor;
    private int mLastRenderedUpscaledHeight;
    private int mLastRenderedUpscaledWidth;
    private long mRenderedFrameCount = 0;
    private long mUpscaledAndRenderedFrameCount = 0;
    private long mTotalTimeToUpscaleMillis = 0;
    /**
     * Sum of scale factors over upscaled frames only; dividing it by the upscaled count gives the
     * average factor.
     */
    private double mTotalUpscaleFactor = 0;
    private boolean mLastRenderedFrameUpscaled = false;

    public double getAverageUpscaleFactor() {
        // Returns 1 (no scaling) when nothing was upscaled; for example, factors 2.0 and 3.0 on
        // two upscaled frames give 5.0 / 2 = 2.5.
        return mUpscaledAndRenderedFrameCount == 0 ? 1
                : mTotalUpscaleFactor / mUpscaledAndRenderedFrameCount;
    }

    public String getLastRenderedDeviceType() {
        return mLastRenderedDeviceType;
    }

    public String getLastRenderedModelName() {
        return mLastRenderedModelName;
    }

    public double getLastRenderedScaleFactor() {
        return mLastRenderedScaleFactor;
    }

    public int getLastRenderedUpscaledHeight() {
        return mLastRenderedUpscaledHeight;
    }

    public int getLastRenderedUpscaledWidth() {
        return mLastRenderedUpscaledWidth;
    }

    public float getPercentUpscaled() {
        // The float cast comes before the division so integer division can't truncate; 3 upscaled
        // of 4 rendered gives 75.0, and no rendered frames gives 0.
        return mRenderedFrameCount == 0 ? 0
                : (float)mUpscaledAndRenderedFrameCount / mRenderedFrameCount * 100f;
    }

    public long getRenderedFrameCount() {
        return mRenderedFrameCount;
    }

    public long getUpscaleTimePerFrameMillis() {
        // Long division truncates, so 25 ms over 4 upscaled frames reports 6 ms.
        return mUpscaledAndRenderedFrameCount == 0 ? 0
                : mTotalTimeToUpscaleMillis / mUpscaledAndRenderedFrameCount;
    }

    public long getUpscaledAndRenderedFrameCount() {
        return mUpscaledAndRenderedFrameCount;
    }

    public boolean isLastRenderedFrameUpscaled() {
        return mLastRenderedFrameUpscaled;
    }

    public void onFrameRendered(final boolean upscaled, final long timeToUpscaleMillis,
            final String modelName, final String deviceType, final int upscaledWidth,
            final int upscaledHeight, final double scaleFactor) {

        ++mRenderedFrameCount;
        mLastRenderedFrameUpscaled = upscaled;
        mLastRenderedModelName = modelName;
        mLastRenderedDeviceType = deviceType;
        mLastRenderedUpscaledWidth = upscaledWidth;
        mLastRenderedUpscaledHeight = upscaledHeight;
        mLastRenderedScaleFactor = scaleFactor;

        // Frames that were not upscaled lower the percent upscaled but never the per-frame time or
        // the average factor.
        if (upscaled) {
            ++mUpscaledAndRenderedFrameCount;
            mTotalTimeToUpscaleMillis += timeToUpscaleMillis;
            mTotalUpscaleFactor += scaleFactor;
        }
    }

    public void reset() {
        mRenderedFrameCount = 0;
        mUpscaledAndRenderedFrameCount = 0;
        mTotalTimeToUpscaleMillis = 0;
        mTotalUpscaleFactor = 0;
        mLastRenderedFrameUpscaled = false;
        mLastRenderedModelName = null;
        mLastRenderedDeviceType = null;
        mLastRenderedUpscaledWidth = 0;
        mLastRenderedUpscaledHeight = 0;
        mLastRenderedScaleFactor = 0.0;
    }
}
