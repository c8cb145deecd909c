package com.amazon.avod.content.dash.quality.heuristic;

/**
 * Download settings of the DASH heuristics.
 */
public interface DownloadConfig {
    /**
     * @return the share of the bandwidth kept as a baseline, from 0 to 1
     */
    double getBaselineShare();

    /**
     * @return the name of a {@link TimeoutStrategy}
     */
    String getTimeoutCalculationStrategy();

    /**
     * @return the name of a {@link ReviewDownloadProgressStrategy}
     */
    String getReviewDownloadProgressStrategy();
}
