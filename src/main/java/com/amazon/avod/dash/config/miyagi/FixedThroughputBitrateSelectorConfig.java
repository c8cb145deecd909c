/*
 * Resolves the throughput bitrate selector's two integer settings at construction from the merged
 * override maps, falling back to the supplied config's values, and returns them unchanged
 * afterwards.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.dash.quality.heuristic.ThroughputBitrateSelectorConfig;

import java.util.Map;

/**
 * Fixed implementation of the {@link ThroughputBitrateSelectorConfig}
 */
public class FixedThroughputBitrateSelectorConfig extends HeuristicsConfigBase implements ThroughputBitrateSelectorConfig{
    private final int mConfidenceLevelCount;
    private final int mMinConfidenceScore;

    public FixedThroughputBitrateSelectorConfig(final Map<String, String> debugOverride,
                                                final Map<String, String> sessionSettingsOverride,
                                                final Map<String, String> appLoadOverride,
                                                final ThroughputBitrateSelectorConfig config) {
        super(debugOverride, sessionSettingsOverride, appLoadOverride);
        // The override keys differ from the getter names: the confidence level count is read from
        // scheduler_confidenceLevelsToCompute and the minimum score from
        // scheduler_minConfidenceLevelSum.
        mConfidenceLevelCount = getIntegerConfigValue("scheduler_confidenceLevelsToCompute", config.getConfidenceLevelCount());
        mMinConfidenceScore = getIntegerConfigValue("scheduler_minConfidenceLevelSum", config.getMinConfidenceScore());
    }

    @Override
    public int getConfidenceLevelCount() {
        return mConfidenceLevelCount;
    }

    @Override
    public int getMinConfidenceScore() {
        return mMinConfidenceScore;
    }
}
