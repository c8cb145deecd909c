/*
 * Timeout calculation strategies; the native config passes their ordinals, so the order matters.
 */
package com.amazon.avod.content.dash.quality.heuristic;

public enum TimeoutStrategy {
    FRAGMENT_DURATION,
    ESTIMATED_DOWNLOAD_TIME,
    MAX_DURATION_AND_ESTIMATED_DOWNLOAD_TIME,
    BUFFERED_DURATION;
}
