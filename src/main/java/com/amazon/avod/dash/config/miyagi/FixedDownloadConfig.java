/*
 * Resolves the download heuristic settings once. Each default comes from the wrapped
 * DownloadConfig, and an override is looked up under a download_-prefixed key. The results are
 * stored in final fields that the getters return unchanged, so the wrapped config is not consulted
 * after construction.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.dash.quality.heuristic.DownloadConfig;
import java.util.Map;

/**
 * Fixed implementation of the {@link DownloadConfig}. Every value is resolved once, at construction: an override
 * replaces the wrapped config's value, and a value that fails to parse keeps the wrapped value.
 */
public class FixedDownloadConfig extends HeuristicsConfigBase implements DownloadConfig {
    private final double mBaselineShare;
    private final String mTimeoutCalculationStrategy;
    private final String mReviewDownloadProgressStrategy;

    public FixedDownloadConfig(final Map<String, String> debugOverride,
            final Map<String, String> sessionSettingsOverride,
            final Map<String, String> appLoadOverride,
            final DownloadConfig config) {
        super(debugOverride, sessionSettingsOverride, appLoadOverride);
        // The baseline share uses the double lookup; the two strategies below use the string
        // lookup with the wrapped strings as defaults.
        mBaselineShare = getDoubleConfigValue("download_baselineShare", config.getBaselineShare());
        // The strategies are kept as plain strings, and nothing in this class checks them against
        // a set of known strategy names.
        mTimeoutCalculationStrategy = getStringConfigValue("download_timeoutCalculationStrategy", config.getTimeoutCalculationStrategy());
        mReviewDownloadProgressStrategy = getStringConfigValue("download_reviewDownloadProgressStrategy", config.getReviewDownloadProgressStrategy());
    }

    @Override
    public double getBaselineShare() {
        return mBaselineShare;
    }

    @Override
    public String getTimeoutCalculationStrategy() {
        return mTimeoutCalculationStrategy;
    }

    @Override
    public String getReviewDownloadProgressStrategy() {
        return mReviewDownloadProgressStrategy;
    }
}
