/*
 * Keeps eight graph settings as raw strings under keys formed from a constructor prefix: g2s2_ for
 * this singleton and g2s2Live_ for the G2S2GraphConfigLive subclass. Every GraphConfig getter
 * parses its string through HeuristicsGraph and returns one axis, so an X getter and its Y getter
 * each parse separately, and nothing parsed is kept. The strings are only read as graphs when a
 * getter runs, never at construction.
 */
package com.amazon.avod.dash.config.g2s2;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.dash.quality.heuristic.GraphConfig;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsGraph;
import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * The graphs of the G2S2 heuristics for on-demand playback. Each graph is a server setting holding
 * a JSON list of [x, y] points.
 */
public class G2S2GraphConfigVOD extends MediaConfigBase implements GraphConfig {
    /**
     * Built with the g2s2_ prefix during class initialization, so the timeout graph of this
     * instance is keyed g2s2_timeOutGraph.
     */
    private static final G2S2GraphConfigVOD INSTANCE = new G2S2GraphConfigVOD("g2s2_");

    public final ConfigurationValue<String> mBitrateUpshiftLimitGraph;
    public final ConfigurationValue<String> mBitrateDownshiftThresholdGraph;
    public final ConfigurationValue<String> mBandwidthConfidenceScaleFactorGraph;
    public final ConfigurationValue<String> mLatencyConfidenceScaleFactorGraph;
    public final ConfigurationValue<String> mRetryQualityPenaltyGraph;
    public final ConfigurationValue<String> mTimeOutGraph;
    public final ConfigurationValue<String> mFragmentDrainRatioGraph;
    public final ConfigurationValue<String> mLiveFragmentDrainRatioGraph;

    public static G2S2GraphConfigVOD getInstance() {
        return INSTANCE;
    }

    /**
     * @param keyPrefix prefix of the setting keys, so that live and on-demand graphs are set apart
     */
    protected G2S2GraphConfigVOD(final String keyPrefix) {
        // The default points read (0, 1), (10, 1.5), (30, 2), (60, 4), so y rises with x; the
        // downshift default on the next line falls from 0.9 to 0.3 over the same x values.
        mBitrateUpshiftLimitGraph = newStringConfigValue(keyPrefix + "bitrateUpshiftLimitGraph", "[[0, 1], [10, 1.5], [30, 2], [60, 4]]");
        mBitrateDownshiftThresholdGraph = newStringConfigValue(keyPrefix + "bitrateDownshiftThresholdGraph", "[[0, 0.9], [10, 0.7], [30, 0.5], [60, 0.3]]");
        mBandwidthConfidenceScaleFactorGraph = newStringConfigValue(keyPrefix + "bandwidthConfidenceScaleFactorGraph", "[[0, 0.5], [0.5, 0.7], [1, 0.9]]");
        mLatencyConfidenceScaleFactorGraph = newStringConfigValue(keyPrefix + "latencyConfidenceScaleFactorGraph", "[[0, 1], [1, 1.2]]");
        // The retry penalty default steps down by 0.25 per x step, from 1 at x = 0 to 0.25 at x =
        // 3.
        mRetryQualityPenaltyGraph = newStringConfigValue(keyPrefix + "retryQualityPenaltyGraph", "[[0, 1], [1, 0.75], [2, 0.5], [3, 0.25]]");
        mTimeOutGraph = newStringConfigValue(keyPrefix + "timeOutGraph", "[[0, 2], [10, 4], [30, 8]]");
        mFragmentDrainRatioGraph = newStringConfigValue(keyPrefix + "fragmentDrainRatioGraph", "[[0, 1], [10, 1.2], [30, 1.5]]");
        // The on-demand instance also carries a live drain graph, keyed
        // g2s2_liveFragmentDrainRatioGraph, and the live instance also has
        // g2s2Live_fragmentDrainRatioGraph, so both kinds exist under either prefix.
        mLiveFragmentDrainRatioGraph = newStringConfigValue(keyPrefix + "liveFragmentDrainRatioGraph", "[[0, 1], [4, 1.1], [10, 1.2]]");
    }

    /**
     * Reads the setting's string and parses it into a graph on every call. A caller that pairs an
     * X getter with its Y getter therefore reads the setting twice and parses it twice.
     */
    private static HeuristicsGraph graph(final ConfigurationValue<String> value) {
        return HeuristicsGraph.parseHeuristicsGraphFromString(value.getValue());
    }

    @Override
    public double[] getBitrateUpshiftLimitGraphXValues() {
        // Returns the x axis of the parsed graph; every other getter below follows the same
        // pattern for its own setting and axis.
        return graph(mBitrateUpshiftLimitGraph).mXValues;
    }

    @Override
    public double[] getBitrateUpshiftLimitGraphYValues() {
        return graph(mBitrateUpshiftLimitGraph).mYValues;
    }

    @Override
    public double[] getBitrateDownshiftThresholdGraphXValues() {
        return graph(mBitrateDownshiftThresholdGraph).mXValues;
    }

    @Override
    public double[] getBitrateDownshiftThresholdGraphYValues() {
        return graph(mBitrateDownshiftThresholdGraph).mYValues;
    }

    @Override
    public double[] getBandwidthConfidenceScaleFactorGraphXValues() {
        return graph(mBandwidthConfidenceScaleFactorGraph).mXValues;
    }

    @Override
    public double[] getBandwidthConfidenceScaleFactorGraphYValues() {
        return graph(mBandwidthConfidenceScaleFactorGraph).mYValues;
    }

    @Override
    public double[] getLatencyConfidenceScaleFactorGraphXValues() {
        return graph(mLatencyConfidenceScaleFactorGraph).mXValues;
    }

    @Override
    public double[] getLatencyConfidenceScaleFactorGraphYValues() {
        return graph(mLatencyConfidenceScaleFactorGraph).mYValues;
    }

    @Override
    public double[] getRetryQualityPenaltyGraphXValues() {
        return graph(mRetryQualityPenaltyGraph).mXValues;
    }

    @Override
    public double[] getRetryQualityPenaltyGraphYValues() {
        return graph(mRetryQualityPenaltyGraph).mYValues;
    }

    @Override
    public double[] getTimeOutGraphXValues() {
        return graph(mTimeOutGraph).mXValues;
    }

    @Override
    public double[] getTimeOutGraphYValues() {
        return graph(mTimeOutGraph).mYValues;
    }

    @Override
    public double[] getFragmentDrainRatioGraphXValues() {
        return graph(mFragmentDrainRatioGraph).mXValues;
    }

    @Override
    public double[] getFragmentDrainRatioGraphYValues() {
        return graph(mFragmentDrainRatioGraph).mYValues;
    }

    @Override
    public double[] getLiveFragmentDrainRatioGraphXValues() {
        return graph(mLiveFragmentDrainRatioGraph).mXValues;
    }

    @Override
    public double[] getLiveFragmentDrainRatioGraphYValues() {
        return graph(mLiveFragmentDrainRatioGraph).mYValues;
    }
}
