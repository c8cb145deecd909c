/*
 * Reasons live trickplay image downloading is cancelled; reportCancelled sends the constant's
 * name.
 */
package com.amazon.avod.content.image;

public enum LiveTrickplayCancellationCause {
    MULTIPERIOD_MANIFEST,
    THUMBNAIL_DOWNLOAD_FAILURE_THRESHOLD_EXCEEDED,
    QUALITY_LEVEL_UNINITIALIZED,
    NULL_OR_EMPTY_URL,
    NO_QUALITY_LEVELS,
    NO_FINEST_QUALITY_LEVEL,
    ZERO_IMAGE_DURATION
}
