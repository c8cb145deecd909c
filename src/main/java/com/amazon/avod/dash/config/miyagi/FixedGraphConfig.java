/*
 * Resolves eight piecewise graphs once, at construction, from three override maps and a wrapped
 * GraphConfig. For each graph the constructor passes the wrapped config's X and Y arrays, with a
 * graphs_-prefixed key, to the base class lookup, which returns one HeuristicsGraph. Every getter
 * pair then reads mXValues and mYValues from that same stored object. The wrapped config is not
 * consulted after construction, so all later reads see whichever source was chosen for each graph
 * when the object was built.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.dash.quality.heuristic.GraphConfig;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsGraph;

import java.util.Map;

/**
 * Fixed implementation of the {@link GraphConfig}. Each graph is resolved once, at construction:
 * an override holding a JSON list of [x, y] points replaces the wrapped config's graph, and one
 * that fails to parse keeps the wrapped graph.
 */
public class FixedGraphConfig extends HeuristicsConfigBase implements GraphConfig {
    /**
     * Each graph is held as one object rather than as separate X and Y arrays. As a result, the
     * two arrays a getter pair returns always come from the same source, and an override's X axis
     * is never paired with the wrapped config's Y axis.
     */
    private final HeuristicsGraph mBitrateUpshiftLimitGraph;
    private final HeuristicsGraph mBitrateDownshiftThresholdGraph;
    private final HeuristicsGraph mBandwidthConfidenceScaleFactorGraph;
    private final HeuristicsGraph mLatencyConfidenceScaleFactorGraph;
    private final HeuristicsGraph mRetryQualityPenaltyGraph;
    private final HeuristicsGraph mTimeOutGraph;
    private final HeuristicsGraph mFragmentDrainRatioGraph;
    private final HeuristicsGraph mLiveFragmentDrainRatioGraph;

    public FixedGraphConfig(final Map<String, String> debugOverride,
            final Map<String, String> sessionSettingsOverride,
            final Map<String, String> appLoadOverride,
            final GraphConfig config) {
        // Runs first so the base class has the override maps before any graph lookup below reads
        // them.
        super(debugOverride, sessionSettingsOverride, appLoadOverride);
        // Both default axes are read from the wrapped config here, even when an override will
        // replace the whole graph, so the wrapped config's getters are always called once per
        // graph.
        mBitrateUpshiftLimitGraph = getHeuristicsGraphConfigValue("graphs_bitrateUpshiftLimitGraph",
                config.getBitrateUpshiftLimitGraphXValues(), config.getBitrateUpshiftLimitGraphYValues());
        mBitrateDownshiftThresholdGraph = getHeuristicsGraphConfigValue("graphs_bitrateDownshiftThresholdGraph",
                config.getBitrateDownshiftThresholdGraphXValues(), config.getBitrateDownshiftThresholdGraphYValues());
        mBandwidthConfidenceScaleFactorGraph = getHeuristicsGraphConfigValue("graphs_bandwidthConfidenceScaleFactorGraph",
                config.getBandwidthConfidenceScaleFactorGraphXValues(), config.getBandwidthConfidenceScaleFactorGraphYValues());
        mLatencyConfidenceScaleFactorGraph = getHeuristicsGraphConfigValue("graphs_latencyConfidenceScaleFactorGraph",
                config.getLatencyConfidenceScaleFactorGraphXValues(), config.getLatencyConfidenceScaleFactorGraphYValues());
        mRetryQualityPenaltyGraph = getHeuristicsGraphConfigValue("graphs_retryQualityPenaltyGraph",
                config.getRetryQualityPenaltyGraphXValues(), config.getRetryQualityPenaltyGraphYValues());
        mTimeOutGraph = getHeuristicsGraphConfigValue("graphs_timeOutGraph",
                config.getTimeOutGraphXValues(), config.getTimeOutGraphYValues());
        // The on-demand and live drain ratio graphs are resolved under different keys. Overriding
        // graphs_fragmentDrainRatioGraph therefore leaves the live graph at its own wrapped or
        // overridden value.
        mFragmentDrainRatioGraph = getHeuristicsGraphConfigValue("graphs_fragmentDrainRatioGraph",
                config.getFragmentDrainRatioGraphXValues(), config.getFragmentDrainRatioGraphYValues());
        // Last of the eight lookups; adding a graph means adding a field, a lookup here under a
        // new graphs_ key, and an X and Y getter reading that one field.
        mLiveFragmentDrainRatioGraph = getHeuristicsGraphConfigValue("graphs_liveFragmentDrainRatioGraph",
                config.getLiveFragmentDrainRatioGraphXValues(), config.getLiveFragmentDrainRatioGraphYValues());
    }

    /**
     * Each X getter has a Y getter that reads the same stored graph, so a caller taking both gets
     * the two axes from a single source.
     */
    @Override
    public double[] getBitrateUpshiftLimitGraphXValues() {
        return mBitrateUpshiftLimitGraph.mXValues;
    }

    @Override
    public double[] getBitrateUpshiftLimitGraphYValues() {
        return mBitrateUpshiftLimitGraph.mYValues;
    }

    @Override
    public double[] getBitrateDownshiftThresholdGraphXValues() {
        return mBitrateDownshiftThresholdGraph.mXValues;
    }

    @Override
    public double[] getBitrateDownshiftThresholdGraphYValues() {
        return mBitrateDownshiftThresholdGraph.mYValues;
    }

    @Override
    public double[] getBandwidthConfidenceScaleFactorGraphXValues() {
        return mBandwidthConfidenceScaleFactorGraph.mXValues;
    }

    @Override
    public double[] getBandwidthConfidenceScaleFactorGraphYValues() {
        return mBandwidthConfidenceScaleFactorGraph.mYValues;
    }

    @Override
    public double[] getLatencyConfidenceScaleFactorGraphXValues() {
        return mLatencyConfidenceScaleFactorGraph.mXValues;
    }

    @Override
    public double[] getLatencyConfidenceScaleFactorGraphYValues() {
        return mLatencyConfidenceScaleFactorGraph.mYValues;
    }

    @Override
    public double[] getRetryQualityPenaltyGraphXValues() {
        return mRetryQualityPenaltyGraph.mXValues;
    }

    @Override
    public double[] getRetryQualityPenaltyGraphYValues() {
        return mRetryQualityPenaltyGraph.mYValues;
    }

    @Override
    public double[] getTimeOutGraphXValues() {
        return mTimeOutGraph.mXValues;
    }

    @Override
    public double[] getTimeOutGraphYValues() {
        return mTimeOutGraph.mYValues;
    }

    @Override
    public double[] getFragmentDrainRatioGraphXValues() {
        return mFragmentDrainRatioGraph.mXValues;
    }

    @Override
    public double[] getFragmentDrainRatioGraphYValues() {
        return mFragmentDrainRatioGraph.mYValues;
    }

    /**
     * Reads the live graph field, not the on-demand drain ratio graph, so the two stay
     * independent.
     */
    @Override
    public double[] getLiveFragmentDrainRatioGraphXValues() {
        return mLiveFragmentDrainRatioGraph.mXValues;
    }

    @Override
    public double[] getLiveFragmentDrainRatioGraphYValues() {
        return mLiveFragmentDrainRatioGraph.mYValues;
    }
}
