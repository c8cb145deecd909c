package com.amazon.avod.content.config;

/**
 * How the desired media quality score caps the video quality.
 */
public enum QualityScoreCappingStrategy {
    /** The quality score does not cap the quality. */
    NO_QUALITY_SCORE,
    /** Caps at the lowest quality whose score reaches the desired score. */
    DESIRED_MIN_QUALITY_SCORE,
    /** Caps at the quality whose score is closest to the desired score. */
    DESIRED_CLOSEST_QUALITY_SCORE
}
