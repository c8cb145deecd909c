/*
 * Holds the inputs for choosing a video quality on one stream: bandwidth statistics, heuristic
 * callbacks, a possibly shared ConfidenceEvaluator and HeuristicsSharedInfo. It also holds three
 * bandwidth-adjustment graphs and a default bandwidth, read once from the
 * ShortBufferHeuristicsConfig singleton. Only the constructor is shown, and it just stores these
 * values.
 */
package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

import com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsGraph;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsSharedInfo;
import com.amazon.avod.throughput.BandwidthStats;

@Deprecated
public class QualitySelector {

    public final BandwidthStats mBandwidthMonitor;
    public final HeuristicsCallbacks mCallbacks;
    public final ConfidenceEvaluator mConfidenceEvaluator;
    public final HeuristicsSharedInfo mHeuristicsSharedInfo;
    public final int mStreamIndex;
    /**
     * Maps buffered duration in milliseconds to a drained-bandwidth ratio.
     */
    public final HeuristicsGraph mBufferDurationBandwidthDrainedGraph;
    /**
     * Maps bandwidth in kbps to a drained-bandwidth ratio during playback.
     */
    public final HeuristicsGraph mBandwidthBandwidthKbpsDrainedGraph;
    /**
     * Same kbps mapping, used when playback is not running.
     */
    public final HeuristicsGraph mBandwidthAdjustRatioWhenNotPlayingGraph;
    /**
     * The configured start video bitrate in bits per second, kept as the bandwidth to assume
     * before measurements exist.
     */
    public final int mDefaultBandwidthBitsPerSecond;

    public QualitySelector(int streamIndex,
                           BandwidthStats bandwidthMonitor,
                           HeuristicsCallbacks callbacks,
                           ConfidenceEvaluator confidenceEvaluator,
                           HeuristicsSharedInfo heuristicsSharedInfo) {
        final ShortBufferHeuristicsConfig config = ShortBufferHeuristicsConfig.SingletonHolder.INSTANCE;
        mStreamIndex = streamIndex;
        mBandwidthMonitor = bandwidthMonitor;
        mCallbacks = callbacks;
        mConfidenceEvaluator = confidenceEvaluator;
        mHeuristicsSharedInfo = heuristicsSharedInfo;
        mBufferDurationBandwidthDrainedGraph = config.getBufferDurationMillisToDrainedBandwidthRatioGraph();
        mBandwidthBandwidthKbpsDrainedGraph = config.getBandwidthKbpsToDrainedBandwidthRatioGraph();

        mDefaultBandwidthBitsPerSecond = config.getStartVideoBitrateBitsPerSecond();
        mBandwidthAdjustRatioWhenNotPlayingGraph = config.getBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying();
    }

}
