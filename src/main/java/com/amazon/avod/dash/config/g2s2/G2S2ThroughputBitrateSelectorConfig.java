/*
 * Singleton exposing two integer server settings under g2s2_ keys; each getter unboxes its
 * ConfigurationValue on every call rather than keeping a copy.
 */
package com.amazon.avod.dash.config.g2s2;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.dash.quality.heuristic.ThroughputBitrateSelectorConfig;
import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * Settings of the throughput based bitrate selection of the G2S2 heuristics.
 */
public class G2S2ThroughputBitrateSelectorConfig extends MediaConfigBase implements ThroughputBitrateSelectorConfig {
    private static final G2S2ThroughputBitrateSelectorConfig INSTANCE = new G2S2ThroughputBitrateSelectorConfig();

    /**
     * The defaults are three confidence levels and a minimum score of 2. They are separate
     * settings, so overriding the level count leaves the minimum score at its own value.
     */
    public final ConfigurationValue<Integer> mConfidenceLevelCount = newIntConfigValue("g2s2_confidenceLevelCount", 3);
    public final ConfigurationValue<Integer> mMinConfidenceScore = newIntConfigValue("g2s2_minConfidenceScore", 2);

    public static G2S2ThroughputBitrateSelectorConfig getInstance() {
        return INSTANCE;
    }

    private G2S2ThroughputBitrateSelectorConfig() {
    }

    @Override
    public int getConfidenceLevelCount() {
        return mConfidenceLevelCount.getValue();
    }

    @Override
    public int getMinConfidenceScore() {
        return mMinConfidenceScore.getValue();
    }
}
