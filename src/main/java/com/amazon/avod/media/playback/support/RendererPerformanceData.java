/*
 * Holds one snapshot of renderer statistics: frame rate, total dropped frames, last decoded sample
 * bitrate, renderer buffers, optional upscaler diagnostics, and a MutableRendererPerformanceData
 * that most getters simply delegate to. Every public constructor funnels into the private one,
 * filling in 0, -1 or null for figures it does not take and always building a new
 * MutableRendererPerformanceData. A value of -1 marks a figure the renderer did not report. For
 * frame rate and total render drops, that value makes the getter derive the figure from the
 * performance data instead.
 */
package com.amazon.avod.media.playback.support;

import com.amazon.avod.upscaler.UpscalerDiagnostics;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/** 
 * Information about the renderer's performance and buffers.
 */
public class RendererPerformanceData {
    /**
     * Shared default instance with frame rate and dropped frames at 0, bitrate at -1, no buffers
     * and no upscaler diagnostics; because the frame rate is 0 rather than -1, its average frame
     * rate is 0.0 without consulting the performance data.
     */
    public static final RendererPerformanceData EMPTY_PERF_DATA = new RendererPerformanceData();

    /***
     * Not all of our support renderers supports this data.
     */
    private static final int UNDEFINED = -1;
    /**
     * Any negative value, as set by the constructor taking MutableRendererPerformanceData, makes
     * getAverageFramesPerSecond compute the rate from render count and playback duration instead.
     */
    private final double mFramesPerSecond;
    /**
     * A negative value makes getTotalRenderDropNum fall back to the performance data's own count.
     */
    private final int mTotalDroppedFrames;
    /**
     * Returned unchanged, so callers see -1 whenever the chosen constructor did not supply a
     * bitrate.
     */
    private final int mLastDecodedSampleBitrate;
    private final MutableRendererPerformanceData mPerformanceData;

    private final List<Buffer> mRendererBuffers;

    /**
     * Stays null unless the five-argument constructor was used, so getUpscalerDiagnostics can
     * return null.
     */
    private final UpscalerDiagnostics mUpscalerDiagnostics;

    /**
     * Sets frame rate and dropped frames to 0 rather than UNDEFINED, so the getters report 0
     * instead of deriving values from the empty performance data.
     */
    public RendererPerformanceData() {
        this(0, 0, UNDEFINED, new MutableRendererPerformanceData(), ImmutableList.<Buffer>of(),
                null);
    }

    public RendererPerformanceData(final double framesPerSecond, 
                                   final List<Buffer> rendererBuffers) {
        this(framesPerSecond, 0, UNDEFINED, new MutableRendererPerformanceData(), rendererBuffers,
                null);
    }

    public RendererPerformanceData(final double framesPerSecond, final int totalDroppedFrames,
            final int lastDecodedSampleBitrate, final List<Buffer> rendererBuffers) {
        this(framesPerSecond, totalDroppedFrames, lastDecodedSampleBitrate,
                new MutableRendererPerformanceData(), rendererBuffers, null);
    }

    public RendererPerformanceData(final double framesPerSecond, final int totalDroppedFrames,
            final int lastDecodedSampleBitrate, final List<Buffer> rendererBuffers,
            final UpscalerDiagnostics upscalerDiagnostics) {
        this(framesPerSecond, totalDroppedFrames, lastDecodedSampleBitrate,
                new MutableRendererPerformanceData(), rendererBuffers, upscalerDiagnostics);
    }

    /**
     * Passes UNDEFINED for all three scalars, so frame rate and total render drops are derived
     * from the given data; that data is passed to a MutableRendererPerformanceData constructor
     * rather than stored as is.
     */
    public RendererPerformanceData(final MutableRendererPerformanceData performanceData,
            final List<Buffer> rendererBuffers) {
        this(UNDEFINED, UNDEFINED, UNDEFINED, new MutableRendererPerformanceData(performanceData),
                rendererBuffers, null);
    }

    /**
     * The only place fields are assigned; the performance data and buffer list must be non-null or
     * a NullPointerException is thrown, while upscaler diagnostics may be null.
     */
    private RendererPerformanceData(final double framesPerSecond, final int totalDroppedFrames,
            final int lastDecodedSampleBitrate,
            final MutableRendererPerformanceData performanceData,
            final List<Buffer> rendererBuffers,
            final UpscalerDiagnostics upscalerDiagnostics) {
        mFramesPerSecond = framesPerSecond;
        mTotalDroppedFrames = totalDroppedFrames;
        mLastDecodedSampleBitrate = lastDecodedSampleBitrate;
        mPerformanceData = Preconditions.checkNotNull(performanceData, "performanceData");
        mRendererBuffers = Preconditions.checkNotNull(rendererBuffers, "rendererBuffers");
        mUpscalerDiagnostics = upscalerDiagnostics;
    }

    /**
     * @return AverageDecodeTime for codec.
     */
    public int getAverageDecodeTime() {
        return mPerformanceData.getAverageDecodeTime();
    }

    /**
     * @return getFramesPerSecond for rendered content.
     */
    public double getAverageFramesPerSecond() {
        // Zero counts as a reported rate; only a negative value falls through to the derived rate.
        if (mFramesPerSecond >= 0) {
            return mFramesPerSecond;
        } else {
            // The duration is divided by 1000.0 as milliseconds to seconds, e.g. 600 rendered
            // frames over 20000 gives 600 / 20.0 = 30.0; a zero duration returns 0.0 instead of an
            // infinite or NaN result.
            return (mPerformanceData.getTotalPlaybackDuration() != 0) ?
                    mPerformanceData.getTotalRenderNum() /
                    (mPerformanceData.getTotalPlaybackDuration() / 1000.0)
                    : 0.0;
        }
    }

    /**
     * @return getAverageRenderTime.
     */
    public int getAverageRenderTime() {
        return mPerformanceData.getAverageRenderTime();
    }

    /**
     * @return getCodecDropNum.
     */
    public int getCodecDropNum() {
        return mPerformanceData.getCodecDropNum();
    }

    /**
     * @return getCodecErrorsNum.
     */
    public int getCodecErrorsNum() {
        return mPerformanceData.getCodecErrorsNum();
    }

    /**
     * @return getCodecTimeNum.
     */
    public int getCodecTimeNum() {
        return mPerformanceData.getCodecTimeNum();
    }

    /**
     * @return the CpuLoad measured the last second.
     */
    public int getCpuLoad() {
        return mPerformanceData.getCpuLoad();
    }

    /**
     * @return getDecodedNum.
     */
    public int getDecodedNum() {
        return mPerformanceData.getDecodedNum();
    }

    /**
     * @return Frequency over the last second
     */
    public int getFrequency() {
        return mPerformanceData.getFrequency();
    }

    /**
     * @return getJitterNum.
     */
    public int getJitterNum() {
        return mPerformanceData.getJitterNum();
    }

    /**
     * @return lastDecodedSampleBitrate
     */
    public int getLastDecodedSampleBitrate() {
        // Not derived from the performance data, unlike the frame rate and drop count, so -1 is
        // passed straight through.
        return mLastDecodedSampleBitrate;
    }

    /**
     * @return getLastTime.
     */
    public int getLastTime() {
        return mPerformanceData.getLastTime();
    }

    /**
     * @return getMaxFrequency.
     */
    public int getMaxFrequency() {
        return mPerformanceData.getMaxFrequency();
    }

    /**
     * @return getRenderDropNum.
     */
    public int getRenderDropNum() {
        return mPerformanceData.getRenderDropNum();
    }

    /**
     * @return getRenderNum.
     */
    public int getRenderNum() {
        return mPerformanceData.getRenderNum();
    }

    /**
     * @return getRenderTimeNum.
     */
    public int getRenderTimeNum() {
        return mPerformanceData.getRenderTimeNum();
    }

    /**
     * @return renderer buffers
     */
    public List<Buffer> getRendererBuffers() {
        return mRendererBuffers;
    }

    /**
     * @return getSourceDropNum.
     */
    public int getSourceDropNum() {
        return mPerformanceData.getSourceDropNum();
    }

    /**
     * @return getSourceTimeNum.
     */
    public int getSourceTimeNum() {
        return mPerformanceData.getSourceTimeNum();
    }

    /**
     * @return getTotalCPULoad.
     */
    public int getTotalCPULoad() {
        return mPerformanceData.getTotalCPULoad();
    }

    /**
     * @return getTotalCodecDropNum.
     */
    public int getTotalCodecDropNum() {
        return mPerformanceData.getTotalCodecDropNum();
    }

    /**
     * @return getTotalDecodedNum.
     */
    public int getTotalDecodedNum() {
        return mPerformanceData.getTotalDecodedNum();
    }

    /**
     * @return getTotalPlaybackDuration.
     */
    public int getTotalPlaybackDuration() {
        return mPerformanceData.getTotalPlaybackDuration();
    }

    /**
     * @return getTotalRenderDropNum.
     */
    public int getTotalRenderDropNum() {
        // Example: built from MutableRendererPerformanceData the stored value is -1, so the
        // performance data's count is returned; built with 5 dropped frames, 5 is returned.
        return mTotalDroppedFrames >= 0 ? mTotalDroppedFrames :
                                          mPerformanceData.getTotalRenderDropNum();
    }

    /**
     * @return getTotalRenderNum.
     */
    public int getTotalRenderNum() {
        return mPerformanceData.getTotalRenderNum();
    }

    /**
     * @return getTotalSourceDropNum.
     */
    public int getTotalSourceDropNum() {
        return mPerformanceData.getTotalSourceDropNum();
    }

    /**
     * @return Upscaler diagnostics.
     */
    public UpscalerDiagnostics getUpscalerDiagnostics() {
        // Callers must handle null, the value for every constructor except the five-argument one.
        return mUpscalerDiagnostics;
    }

    /**
     * @return getWorstDecodeTime.
     */
    public int getWorstDecodeTime() {
        return mPerformanceData.getWorstDecodeTime();
    }

    /**
     * @return getWorstRenderTime.
     */
    public int getWorstRenderTime() {
        return mPerformanceData.getWorstRenderTime();
    }

    /**
     * @return true if low performance has been detected.
     */
    public boolean isLowPerformanceDetected() {
        // Decided entirely by the performance data; the scalar fields play no part here.
        return mPerformanceData.isLowPerformanceDetected();
    }
}
