package com.amazon.avod.content.classification;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Assigns each fixed-size window of download samples to the nearest cluster centroid, by squared
 * Euclidean distance on exponentially smoothed window statistics.
 */
public class ExponentialSmoothingClassifier implements Classifier {

    /**
     * Contains current cluster labels to centroid mapping for all the supported clusters to date
     * */
    public ImmutableMap<String, ImmutableList<Double>> mClusterModel;

    /**
     * Number of samples collected before the statistics are evaluated
     * */
    public int mWindowSize;

    /**
     * Decay weight for the exponentially weighted mean calculations
     * */
    public double mAlpha;

    /**
     * List used for buffering bandwidth samples from the last reporting window
     * */
    public List<Double> mBandwidth;

    /**
     * List used for buffering latency samples from the last reporting window
     * */
    public List<Double> mLatency;

    /**
     * Initial mean value of Bandwidth. Is used to exponentially smooth the mean
     * using the mean of the latest window
     * */
    public double mEWMABandwidthMean = 0;

    /**
     * Initial std value of Bandwidth. Is used to exponentially smooth the std
     * using the std of the latest window
     * */
    public double mEWMABandwidthStd = 0;

    /**
     * Initial mean value of Latency. Is used to exponentially smooth the mean
     * using the mean of the latest window
     * */
    public double mEWMALatencyMean = 0;

    /**
     * Initial std value of Latency. Is used to exponentially smooth the std
     * using the std of the latest window
     * */
    public double mEWMALatencyStd = 0;

    /**
     * Initial min value of Bandwidth. Is used to exponentially smooth the min
     * using the min of the latest window
     * */
    public double mEWMABandwidthMin = 0;

    /**
     * Initial max value of Bandwidth. Is used to exponentially smooth the max
     * using the max of the latest window
     * */
    public double mEWMABandwidthMax = 0;

    /**
     * Initial min value of Latency. Is used to exponentially smooth the min
     * using the min of the latest window
     * */
    public double mEWMALatencyMin = 0;

    /**
     * Initial max value of Latency. Is used to exponentially smooth the max
     * using the max of the latest window
     * */
    public double mEWMALatencyMax = 0;

    /**
     * False until the first full window, which seeds the smoothed values directly instead of
     * blending them with the zero defaults.
     */
    public boolean isInitialized = false;

    /**
     * The current cluster label that is assigned till the next reporting interval happens
     * */
    public String mCurrentClusterLabel;

    /**
     * The current cluster model version used
     * */
    public String mCurrentClusterModelVersion;

    public ExponentialSmoothingClassifier(
            final ImmutableMap<String, ImmutableList<Double>> clusterModel,
            final int windowSize,
            final double alpha,
            final String currentClusterLabel,
            final String currentClusterModelVersion) {

        // Window must be positive because getMean and getStandardDeviation divide by it.
        if ((windowSize <= 0)) {
            throw new IllegalArgumentException(
                    String.format("Window Size has to be greater than 0. Received %d", windowSize));
        }
        // Alpha of 1 keeps only the latest window; 0 freezes the values seeded by the first
        // window.
        if ((alpha < 0) || (alpha > 1.0)) {
            throw new IllegalArgumentException(
                    String.format("Alpha has to be between 0 and 1. Received %f", alpha));
        }

        // "Legacy" is accepted as a starting label even when the model has no such key.
        if ((!"Legacy".equals(currentClusterLabel)) && (!clusterModel.containsKey(currentClusterLabel))) {
            throw new IllegalArgumentException(
                    String.format("Current Cluster Label not in provided cluster model %s", currentClusterLabel));
        }
        mClusterModel = Preconditions.checkNotNull(clusterModel, "clusterModel");
        mWindowSize = windowSize;
        mAlpha = alpha;
        mBandwidth = new ArrayList<>();
        mLatency = new ArrayList<>();
        mCurrentClusterLabel = Preconditions.checkNotNull(currentClusterLabel, "currentClusterLabel");
        mCurrentClusterModelVersion = Preconditions.checkNotNull(currentClusterModelVersion, "currentClusterModelVersion");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String reportDownload(final double bandwidth, final double latency) {
        mBandwidth.add(bandwidth);
        mLatency.add(latency);

        // Evaluates only when the buffer reaches exactly the window size. Buffers are cleared
        // afterwards, so windows never overlap and calls in between return the previous label.
        if (mBandwidth.size() == mWindowSize) {
            String newClusterLabel = mCurrentClusterLabel;
            // Model "v0" compares six features: bandwidth mean, min, max, then latency mean, min,
            // max. Any other version compares four: bandwidth mean, std, latency mean, std.
            // Centroid lists must follow that order and length, or get throws.
            if ("v0".equals(mCurrentClusterModelVersion)) {
                double bandwidthMean = getMean(mBandwidth);
                double bandwidthMin = Collections.min(mBandwidth);
                double bandwidthMax = Collections.max(mBandwidth);

                double latencyMean = getMean(mLatency);
                double latencyMin = Collections.min(mLatency);
                double latencyMax = Collections.max(mLatency);

                if (!isInitialized) {
                    mEWMABandwidthMean = bandwidthMean;
                    mEWMABandwidthMin = bandwidthMin;
                    mEWMABandwidthMax = bandwidthMax;

                    mEWMALatencyMean = latencyMean;
                    mEWMALatencyMin = latencyMin;
                    mEWMALatencyMax = latencyMax;
                    isInitialized = true;
                } else {
                    mEWMABandwidthMean = getEWMA(bandwidthMean, mEWMABandwidthMean);
                    mEWMABandwidthMin = getEWMA(bandwidthMin, mEWMABandwidthMin);
                    mEWMABandwidthMax = getEWMA(bandwidthMax, mEWMABandwidthMax);

                    mEWMALatencyMean = getEWMA(latencyMean, mEWMALatencyMean);
                    mEWMALatencyMin = getEWMA(latencyMin, mEWMALatencyMin);
                    mEWMALatencyMax = getEWMA(latencyMax, mEWMALatencyMax);
                }

                // Strict less-than keeps the first centroid in map order on ties. An empty model
                // leaves the label unchanged.
                double minDistance = Double.POSITIVE_INFINITY;
                for (final Map.Entry<String, ImmutableList<Double>> cluster : mClusterModel.entrySet()) {
                    double distance = Math.pow(mEWMABandwidthMean - cluster.getValue().get(0), 2);
                    distance += Math.pow(mEWMABandwidthMin - cluster.getValue().get(1), 2);
                    distance += Math.pow(mEWMABandwidthMax - cluster.getValue().get(2), 2);

                    distance += Math.pow(mEWMALatencyMean - cluster.getValue().get(3), 2);
                    distance += Math.pow(mEWMALatencyMin - cluster.getValue().get(4), 2);
                    distance += Math.pow(mEWMALatencyMax - cluster.getValue().get(5), 2);

                    if (distance < minDistance) {
                        minDistance = distance;
                        newClusterLabel = cluster.getKey();
                    }
                }
                mCurrentClusterLabel = newClusterLabel;
            } else {


                double bandwidthMean = getMean(mBandwidth);
                double bandwidthStandardDeviation = getStandardDeviation(mBandwidth, bandwidthMean);

                double latencyMean = getMean(mLatency);
                double latencyStandardDeviation = getStandardDeviation(mLatency, latencyMean);

                if (!isInitialized) {
                    mEWMABandwidthMean = bandwidthMean;
                    mEWMABandwidthStd = bandwidthStandardDeviation;
                    mEWMALatencyMean = latencyMean;
                    mEWMALatencyStd = latencyStandardDeviation;
                    isInitialized = true;
                } else {
                    mEWMABandwidthMean = getEWMA(bandwidthMean, mEWMABandwidthMean);
                    mEWMABandwidthStd = getEWMA(bandwidthStandardDeviation, mEWMABandwidthStd);
                    mEWMALatencyMean = getEWMA(latencyMean, mEWMALatencyMean);
                    mEWMALatencyStd = getEWMA(latencyStandardDeviation, mEWMALatencyStd);
                }

                double minDistance = Double.POSITIVE_INFINITY;
                for (final Map.Entry<String, ImmutableList<Double>> cluster : mClusterModel.entrySet()) {
                    double distance = Math.pow(mEWMABandwidthMean - cluster.getValue().get(0), 2);
                    distance += Math.pow(mEWMABandwidthStd - cluster.getValue().get(1), 2);
                    distance += Math.pow(mEWMALatencyMean - cluster.getValue().get(2), 2);
                    distance += Math.pow(mEWMALatencyStd - cluster.getValue().get(3), 2);

                    if (distance < minDistance) {
                        minDistance = distance;
                        newClusterLabel = cluster.getKey();
                    }
                }
                mCurrentClusterLabel = newClusterLabel;
            }
            mCurrentClusterLabel = newClusterLabel;
            mBandwidth.clear();
            mLatency.clear();
        }
        return mCurrentClusterLabel;
    }

    /**
     * Example: alpha 0.2, new value 10 and previous 5 give 10*0.2 + 5*0.8 = 6.
     */
    public final double getEWMA(final double newData, final double ewma) {
        return newData * mAlpha + ewma * (1 - mAlpha);
    }

    /**
     * Reads exactly mWindowSize elements, so the list must hold at least that many.
     */
    public final double getMean(final List<Double> list) {
        double sum = 0;
        for (int i = 0; i < mWindowSize; i++) {
            sum += list.get(i);
        }
        return sum / mWindowSize;
    }

    /**
     * Population deviation, dividing by N. Samples 2 and 4 with mean 3 give sqrt((1+1)/2) = 1.
     */
    public final double getStandardDeviation(final List<Double> list, final Double mean) {
        double squareSum = 0;
        for (int i = 0; i < mWindowSize; i++) {
            squareSum += Math.pow(list.get(i) - mean, 2);
        }

        return Math.sqrt(squareSum / mWindowSize);
    }
}
