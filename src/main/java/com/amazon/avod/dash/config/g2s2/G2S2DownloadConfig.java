/*
 * Holds three download settings whose keys all start with a prefix given to the protected
 * constructor; the g2s2_ singleton serves streaming, and BackgroundDownloadConfig subclasses it
 * with a prefix of its own. The two strategy settings are stored as enums and handed out by their
 * constant names, so DownloadConfig callers get Strings.
 */
package com.amazon.avod.dash.config.g2s2;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.dash.quality.heuristic.DownloadConfig;
import com.amazon.avod.content.dash.quality.heuristic.ReviewDownloadProgressStrategy;
import com.amazon.avod.content.dash.quality.heuristic.TimeoutStrategy;
import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * Download settings of the G2S2 heuristics for streaming.
 */
public class G2S2DownloadConfig extends MediaConfigBase implements DownloadConfig {
    private static final G2S2DownloadConfig INSTANCE = new G2S2DownloadConfig("g2s2_");

    public final ConfigurationValue<Float> mBaselineShare;
    public final ConfigurationValue<TimeoutStrategy> mTimeoutCalculationStrategy;
    public final ConfigurationValue<ReviewDownloadProgressStrategy> mReviewDownloadProgressStrategy;

    public static G2S2DownloadConfig getInstance() {
        return INSTANCE;
    }

    /**
     * @param keyPrefix prefix of the setting keys, so that each use has settings of its own
     */
    protected G2S2DownloadConfig(final String keyPrefix) {
        // Each key is the prefix plus the setting name: g2s2_baselineShare here and
        // backgroundDownload_baselineShare for the subclass, both defaulting to 0.8.
        mBaselineShare = newFloatConfigValue(keyPrefix + "baselineShare", 0.8f);
        mTimeoutCalculationStrategy = newEnumConfigValue(keyPrefix + "timeoutCalculationStrategy",
                TimeoutStrategy.BUFFERED_DURATION, TimeoutStrategy.class);
        mReviewDownloadProgressStrategy = newEnumConfigValue(keyPrefix + "reviewDownloadProgressStrategy",
                ReviewDownloadProgressStrategy.EARLY_REVIEW_DOWNLOAD_PROGRESS, ReviewDownloadProgressStrategy.class);
    }

    @Override
    public double getBaselineShare() {
        return mBaselineShare.getValue();
    }

    @Override
    public String getTimeoutCalculationStrategy() {
        // Returns the enum constant's name, BUFFERED_DURATION by default, rather than any
        // toString() form.
        return mTimeoutCalculationStrategy.getValue().name();
    }

    @Override
    public String getReviewDownloadProgressStrategy() {
        // Likewise returns the constant name, EARLY_REVIEW_DOWNLOAD_PROGRESS by default.
        return mReviewDownloadProgressStrategy.getValue().name();
    }
}
