package com.amazon.video.sdk.content;

/**
 * Indicates the content's cache priority
 */
public enum CachePriority {
    /**
     * Low Cache Priority
     */
    LOW,
    /**
     * Medium Cache Priority
     */
    MEDIUM,
    /**
     * High Cache Priority
     */
    HIGH
}
