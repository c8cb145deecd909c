/*
 * Gathers running statistics and counters for one streaming session under a random UUID, and
 * copies them into a MetricsBuilder. Instances come only from Factory, because the constructor is
 * private. buildCommonMetrics writes means taken from the windowed stats plus running totals.
 * buildSessionMetrics writes whole-session means, standard deviations and counters. The two
 * methods set disjoint builder fields, so both can be applied to the same builder in either order.
 */
package com.amazon.avod.qos.model.internal;

import com.amazon.avod.qos.internal.SummaryStats;
import com.amazon.avod.qos.internal.WindowedSummaryStats;
import com.amazon.avod.qos.metrics.MetricsBuilder;

import java.util.UUID;

/**
 * Metadata describing the primitive streaming session. This is one streaming session.
 */
public class PrimitiveSessionContext {

    /**
     * The shared Factory has no state; FACTORY.create() is the way to obtain a new session.
     */
    public static final Factory FACTORY = new Factory();

    public final SummaryStats mBandwidth;
    public final SummaryStats mBitrate;
    public final SummaryStats mBufferFullness;
    public final SummaryStats mDownloadTime;
    public final SummaryStats mMaxBuffer;
    public final SummaryStats mFrameRate;
    public final WindowedSummaryStats mBandwidthWindow;
    public final WindowedSummaryStats mFrameRateWindow;

    public final String mPrimitiveSessionId;

    /**
     * Boxed and initially null, so the timecodes reach the builder as null rather than zero when
     * playback positions were never recorded.
     */
    public Long mFinalPlaybackIndexSeconds = null;
    public Long mInitialPlaybackIndexSeconds = null;
    public int mFatalErrorCount = 0;
    public long mBytesStreamed = 0;
    public int mUpshiftCount = 0;
    public int mDownshiftCount = 0;
    /**
     * mTotalDroppedFrames feeds droppedFrameCount and mDroppedFrames feeds droppedFrames. They are
     * separate counters, and nothing in this class ties one to the other.
     */
    public int mTotalDroppedFrames = 0;
    public int mDroppedFrames = 0;
    public int mSeekForwardCount = 0;
    public int mSeekBackwardsCount = 0;
    public int mPauseCount = 0;
    public int mBufferCount = 0;

    public void buildCommonMetrics(final MetricsBuilder metricsBuilder) {
        // Reads the mean of the window's inner mStats, not of the whole-session mFrameRate, so it
        // can differ from avgFrameRate.
        metricsBuilder.avgStreamingFrameRate = mFrameRateWindow.mStats.getArithmeticMeanOrNull();
        metricsBuilder.bytesStreamed = mBytesStreamed;
        metricsBuilder.downloadBandwidth = mBandwidthWindow.mStats.getArithmeticMeanOrNull();
        metricsBuilder.droppedFrames = mDroppedFrames;
        metricsBuilder.errorCount = mFatalErrorCount;
        metricsBuilder.primitiveSessionId = mPrimitiveSessionId;
        // The same ID goes into both builder fields, so a record built here carries matching
        // values.
        metricsBuilder.streamingSessionId = mPrimitiveSessionId;
    }

    public void buildSessionMetrics(final MetricsBuilder metricsBuilder) {
        // Whole-session figures, in contrast to the windowed means written by buildCommonMetrics.
        metricsBuilder.avgBandwidth = mBandwidth.getArithmeticMeanOrNull();
        metricsBuilder.avgBufferFullness = mBufferFullness.getArithmeticMeanOrNull();
        metricsBuilder.avgDownloadTime = mDownloadTime.getArithmeticMeanOrNull();
        metricsBuilder.avgFragmentBitrate = mBitrate.getArithmeticMeanOrNull();
        metricsBuilder.avgFrameRate = mFrameRate.getArithmeticMeanOrNull();
        metricsBuilder.avgMaxBufferSize = mMaxBuffer.getArithmeticMeanOrNull();
        metricsBuilder.bufferCount = mBufferCount;
        metricsBuilder.downshiftCount = mDownshiftCount;
        metricsBuilder.droppedFrameCount = mTotalDroppedFrames;
        metricsBuilder.ffCount = mSeekForwardCount;
        metricsBuilder.fromTimecode = mInitialPlaybackIndexSeconds;
        metricsBuilder.pauseCount = mPauseCount;
        metricsBuilder.rewCount = mSeekBackwardsCount;
        metricsBuilder.stddevBandwidth = mBandwidth.getStandardDeviationOrNull();
        metricsBuilder.stddevBufferFullness = mBufferFullness.getStandardDeviationOrNull();
        metricsBuilder.stddevDownloadTime = mDownloadTime.getStandardDeviationOrNull();
        metricsBuilder.stddevFragmentBitrate = mBitrate.getStandardDeviationOrNull();
        metricsBuilder.stddevFrameRate = mFrameRate.getStandardDeviationOrNull();
        metricsBuilder.stddevMaxBufferSize = mMaxBuffer.getStandardDeviationOrNull();
        metricsBuilder.toTimecode = mFinalPlaybackIndexSeconds;
        metricsBuilder.upshiftCount = mUpshiftCount;
    }

    public int getTotalDroppedFrames() {
        return mTotalDroppedFrames;
    }

    private PrimitiveSessionContext() {
        this.mBandwidth = new SummaryStats();
        this.mBitrate = new SummaryStats();
        this.mBufferFullness = new SummaryStats();
        this.mDownloadTime = new SummaryStats();
        this.mMaxBuffer = new SummaryStats();
        this.mFrameRate = new SummaryStats();
        // Window sizes differ: 32 for bandwidth and 256 for frame rate. Changing them alters the
        // inputs to downloadBandwidth and avgStreamingFrameRate.
        this.mBandwidthWindow = new WindowedSummaryStats(32);
        this.mFrameRateWindow = new WindowedSummaryStats(256);

        // A random UUID gives each instance its own ID without any coordination between instances.
        this.mPrimitiveSessionId = UUID.randomUUID().toString();
    }

    public static class Factory {
        /**
         * Each call builds a new instance with empty statistics and a fresh ID; nothing is cached
         * or reused.
         */
        public PrimitiveSessionContext create() {
            return new PrimitiveSessionContext();
        }
    }

}
