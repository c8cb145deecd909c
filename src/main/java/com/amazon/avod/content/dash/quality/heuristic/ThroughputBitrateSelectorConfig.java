/*
 * Supplies a confidence level count and a minimum confidence score.
 */
package com.amazon.avod.content.dash.quality.heuristic;

public interface ThroughputBitrateSelectorConfig {
    int getConfidenceLevelCount();

    int getMinConfidenceScore();
}
