/*
 * Supplies the points of the curves the heuristics read. Each graph has an X-values getter and a
 * Y-values getter with the same name, and both are meant to be read together. There are eight
 * graphs: upshift limit, downshift threshold, bandwidth confidence scale, latency confidence
 * scale, retry quality penalty, timeout, fragment drain ratio and live fragment drain ratio.
 */
package com.amazon.avod.content.dash.quality.heuristic;

/**
 * Contains all of the defined graphs used by heuristics.
 */
public interface GraphConfig {

    public double[] getBitrateUpshiftLimitGraphXValues();

    public double[] getBitrateUpshiftLimitGraphYValues();

    public double[] getBitrateDownshiftThresholdGraphXValues();

    public double[] getBitrateDownshiftThresholdGraphYValues();

    public double[] getBandwidthConfidenceScaleFactorGraphXValues();

    public double[] getBandwidthConfidenceScaleFactorGraphYValues();

    public double[] getLatencyConfidenceScaleFactorGraphXValues();

    public double[] getLatencyConfidenceScaleFactorGraphYValues();

    public double[] getRetryQualityPenaltyGraphXValues();

    public double[] getRetryQualityPenaltyGraphYValues();

    public double[] getTimeOutGraphXValues();

    public double[] getTimeOutGraphYValues();

    public double[] getFragmentDrainRatioGraphXValues();

    public double[] getFragmentDrainRatioGraphYValues();

    public double[] getLiveFragmentDrainRatioGraphXValues();

    public double[] getLiveFragmentDrainRatioGraphYValues();
}
