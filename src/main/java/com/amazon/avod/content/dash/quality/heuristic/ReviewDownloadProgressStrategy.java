/*
 * Review-download-progress strategies; G2S2NativeShortBufferHeuristicsConfig passes their
 * ordinals, so the constant order is significant.
 */
package com.amazon.avod.content.dash.quality.heuristic;

public enum ReviewDownloadProgressStrategy {
    NO_REVIEW_DOWNLOAD_PROGRESS,
    EARLY_REVIEW_DOWNLOAD_PROGRESS,
    REVIEW_DOWNLOAD_PROGRESS_THRESHOLD_BASED_BONUS_FACTOR,
    REVIEW_DOWNLOAD_PROGRESS_DYNAMIC_BONUS_FACTOR;
}
